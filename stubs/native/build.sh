#!/usr/bin/env bash
# builds the native stand-ins into $1
set -e
mkdir -p "$1"
