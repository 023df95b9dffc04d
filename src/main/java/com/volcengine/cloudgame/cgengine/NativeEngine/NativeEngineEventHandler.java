/*
 * Each public method takes one engine event and passes its arguments unchanged to the matching
 * IStreamNodeEventHandler method; only onStreamInfo reshapes its input first, parsing the JSON
 * text and wrapping it. Lookup, parsing and the handler call all run inside one try block, so an
 * Exception from any of them, including one thrown by the handler itself, is logged under TAG and
 * never reaches the caller. NativeEngineImpl creates one instance in its constructor and passes it
 * to NativeFunctions.init as the event target, so these methods run on whatever thread that side
 * calls them from.
 */
package com.volcengine.cloudgame.cgengine.NativeEngine;

import com.volcengine.cloudgame.cgengine.IStreamNodeEventHandler;
import com.volcengine.cloudgame.cgengine.Logger;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

import org.json.JSONObject;

/**
 * Forwards engine callbacks to the IStreamNodeEventHandler held by NativeEngineImpl. It holds the
 * engine only weakly, so it never keeps the engine alive. If the engine has been collected or has
 * no handler, the event is dropped without notice. Every forwarder follows the same pattern.
 */
public class NativeEngineEventHandler {
    private static final String TAG = "NativeEngineEventHandler";
    /**
     * Set once in the constructor and never reassigned. get() can start returning null at any time
     * after the engine becomes unreachable, which is why every method checks the result before
     * use.
     */
    private WeakReference<NativeEngineImpl> mNativeEngineImpl;

    public NativeEngineEventHandler(NativeEngineImpl nativeEngineImpl) {
        mNativeEngineImpl = new WeakReference<>(nativeEngineImpl);
    }

    private RTCAudioEventListener mAudioListener;

    public void onJoinRoomResult(String roomId, String uid, int result, int joinType, int elapsed) {
        // The log line comes before the engine lookup, so a join result is still logged when the
        // event is later dropped; the result code itself is not part of the message.
        Logger.d(TAG, "onJoinRoomResult roomId=" + roomId + " uid=" + uid + " joinType=" + joinType + " elapsed=" + elapsed);
        try {
            // get() is read once into a local, so the null check and the call below use the same
            // object; a second get() could return null after the check had passed.
            NativeEngineImpl nativeEngineImpl = mNativeEngineImpl.get();
            if (nativeEngineImpl != null) {
                // The handler is looked up again on every event, so a handler installed by a later
                // init takes effect at once.
                IStreamNodeEventHandler handler = nativeEngineImpl.getNativeEngineHandler();
                if (handler != null) {
                    handler.onJoinRoomResult(roomId, uid, result, joinType, elapsed);
                }
            }
        } catch (Exception e) {
            // Only toString() of the exception is logged, without a stack trace, so a failing
            // handler shows up here only as its exception class and message.
            Logger.e(TAG, e.toString());
        }
    }

    public void onWarning(int warn) {
        try {
            NativeEngineImpl nativeEngineImpl = mNativeEngineImpl.get();
            if (nativeEngineImpl != null) {
                IStreamNodeEventHandler handler = nativeEngineImpl.getNativeEngineHandler();
                if (handler != null) {
                    handler.onWarning(warn);
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, e.toString());
        }
    }

    /**
     * The error code is forwarded as is, with no mapping or filtering, so any value the caller
     * passes, including zero or negative ones, reaches the handler.
     */
    public void onError(int error) {
        try {
            NativeEngineImpl nativeEngineImpl = mNativeEngineImpl.get();
            if (nativeEngineImpl != null) {
                IStreamNodeEventHandler handler = nativeEngineImpl.getNativeEngineHandler();
                if (handler != null) {
                    handler.onError(error);
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, e.toString());
        }
    }

    public void onLeaveRoom() {
        try {
            NativeEngineImpl nativeEngineImpl = mNativeEngineImpl.get();
            if (nativeEngineImpl != null) {
                IStreamNodeEventHandler handler = nativeEngineImpl.getNativeEngineHandler();
                if (handler != null) {
                    handler.onLeaveRoom();
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, e.toString());
        }
    }

    public void onUserJoined(String uid, int elapsed) {
        try {
            NativeEngineImpl nativeEngineImpl = mNativeEngineImpl.get();
            if (nativeEngineImpl != null) {
                IStreamNodeEventHandler handler = nativeEngineImpl.getNativeEngineHandler();
                if (handler != null) {
                    // elapsed is passed through untouched; this class applies no unit conversion
                    // to it or to any other numeric argument.
                    handler.onUserJoined(uid, elapsed);
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, e.toString());
        }
    }

    public void onUserLeave(String uid, int reason) {
        try {
            NativeEngineImpl nativeEngineImpl = mNativeEngineImpl.get();
            if (nativeEngineImpl != null) {
                IStreamNodeEventHandler handler = nativeEngineImpl.getNativeEngineHandler();
                if (handler != null) {
                    handler.onUserLeave(uid, reason);
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, e.toString());
        }
    }

    public void onUserMessageReceived(String uid, String message) {
        try {
            NativeEngineImpl nativeEngineImpl = mNativeEngineImpl.get();
            if (nativeEngineImpl != null) {
                IStreamNodeEventHandler handler = nativeEngineImpl.getNativeEngineHandler();
                if (handler != null) {
                    // The message text goes to the handler unparsed; unlike onStreamInfo,
                    // malformed content here does not drop the event.
                    handler.onUserMessageReceived(uid, message);
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, e.toString());
        }
    }

    public void onAudioFrameSendStateChanged(String uid, int state) {
        try {
            NativeEngineImpl nativeEngineImpl = mNativeEngineImpl.get();
            if (nativeEngineImpl != null) {
                nativeEngineImpl.getNativeEngineHandler();
            }
        } catch (Exception e) {
            Logger.e(TAG, e.toString());
        }
    }

    public void onStreamInfo(String json) {
        try {
            NativeEngineImpl nativeEngineImpl = mNativeEngineImpl.get();
            if (nativeEngineImpl != null) {
                IStreamNodeEventHandler handler = nativeEngineImpl.getNativeEngineHandler();
                if (handler != null) {
                    // The stats are wrapped under "onLocalStreamStats". For example, {"a":1}
                    // becomes {"onLocalStreamStats":{"a":1}}. Malformed JSON throws, is caught
                    // below and drops the event.
                    JSONObject jsonObject = new JSONObject(json);
                    JSONObject jsonstream = new JSONObject();
                    jsonstream.put("onLocalStreamStats",jsonObject);
                    // A new wrapper object is built for each event, so the handler may keep the
                    // reference without later calls changing it.
                    handler.onStreamInfo(jsonstream);
                }
            }
        } catch (Exception e) {
            // Besides handler failures, this catch also receives JSONException from the parse
            // above, since it is a subclass of Exception.
            Logger.e(TAG, e.toString());
        }
    }

    public void onFirstVideoFrameSend(String uid) {
        try {
            NativeEngineImpl nativeEngineImpl = mNativeEngineImpl.get();
            if (nativeEngineImpl != null) {
                IStreamNodeEventHandler handler = nativeEngineImpl.getNativeEngineHandler();
                if (handler != null) {
                    // Only the uid is reported; nothing about the frame itself is passed along.
                    handler.onFirstVideoFrameSend(uid);
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, e.toString());
        }
    }

    public void onFirstAudioFrameSend(String uid) {
        try {
            NativeEngineImpl nativeEngineImpl = mNativeEngineImpl.get();
            if (nativeEngineImpl != null) {
                IStreamNodeEventHandler handler = nativeEngineImpl.getNativeEngineHandler();
                if (handler != null) {
                    handler.onFirstAudioFrameSend(uid);
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, e.toString());
        }
    }

    public void onUserBinaryMessageReceived(String uid, ByteBuffer byteBuffer) {
        try {
            NativeEngineImpl nativeEngineImpl = mNativeEngineImpl.get();
            if (nativeEngineImpl != null) {
                IStreamNodeEventHandler handler = nativeEngineImpl.getNativeEngineHandler();
                if (handler != null) {
                    // The same ByteBuffer reference is handed over; this method neither copies it
                    // nor changes its position or limit, so the handler sees it exactly as the
                    // caller left it.
                    handler.onUserBinaryMessageReceived(uid, byteBuffer);
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, e.toString());
        }
    }
}
