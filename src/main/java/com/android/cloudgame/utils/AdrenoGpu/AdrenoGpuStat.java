package com.android.cloudgame.utils.AdrenoGpu;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * A snapshot of GPU clock, governor, busy percentage and two thermal zones read from sysfs; values
 * are read once and never refreshed.
 */
public class AdrenoGpuStat {

    private static final String TAG = "AdrenoGpuStat";

    // 定义GPU相关文件路径常量
    private static final String GPU_CLK_PATH = "/sys/class/kgsl/kgsl-3d0/gpuclk";
    private static final String GPU_GOVERNOR_PATH = "/sys/class/kgsl/kgsl-3d0/devfreq/governor";
    private static final String GPU_USAGE_PATH = "/sys/class/kgsl/kgsl-3d0/gpu_busy_percentage";
    private static final String TEMP_S0_PATH = "/sys/class/thermal/thermal_zone15/temp";
    private static final String TEMP_S1_PATH = "/sys/class/thermal/thermal_zone24/temp";

    // 成员变量用于存储GPU状态信息
    private long gpuFrequency;
    private String governor;
    private long gpuUsage;
    private double tempS0;
    private double tempS1;

    /**
     * Constructor
     * @param initWithRead 是否在初始化时自动读取GPU信息。
     *                     如果为true，构造函数会立即读取并填充状态。
     */
    public AdrenoGpuStat(boolean initWithRead) {
        // With false, fields keep their defaults: 0, null governor and 0.0 temperatures. A parse
        // failure in any read below throws out of the constructor.
        if (initWithRead) {
            gpuFrequency = readGpuFrequency();
            governor = readGovernor();
            gpuUsage = readGpuUsage();
            tempS0 = readTemperature(TEMP_S0_PATH);
            tempS1 = readTemperature(TEMP_S1_PATH);
        }
    }

    /**
     * 将GPU状态对象转换为字符串表示
     * @return 包含GPU状态信息的格式化字符串
     */
    @Override
    public String toString() {
        return "AdrenoGpuStat {" +
                "GPU Frequency='" + gpuFrequency +
                ", Governor='" + governor +
                ", GPU Usage='" + gpuUsage +
                ", tempS0='" + tempS0 +
                ", tempS1='" + tempS1 +
                '}';
    }

    /**
     * 获取GPU当前频率。
     * @return GPU频率
     */
    public long getGpuFrequency() {
        return gpuFrequency;
    }

    /**
     * 设置GPU Governor。
     * @param governor GPU Governor名称
     */
    public void setGovernor(String governor) {
        this.governor = governor;
    }

    /**
     * 获取GPU当前Governor。
     * @return GPU Governor名称
     */
    public String getGovernor() {
        return governor;
    }

    /**
     * 获取GPU当前使用率。
     * @return GPU使用率百分比
     */
    public long getGpuUsage() {
        return gpuUsage;
    }

    /**
     * 设置GPU当前使用率。
     * @param gpuUsage GPU使用率百分比
     */
    public void setGpuUsage(long gpuUsage) {
        this.gpuUsage = gpuUsage;
    }

    /**
     * 设置GPU S0温度。
     * @param tempS0 GPU S0温度 (摄氏度)
     */
    public void setTempGpuS0(double tempS0) {
        this.tempS0 = tempS0;
    }

    /**
     * 获取GPU S0当前温度。
     * @return GPU S0温度 (摄氏度)
     */
    public double getTempGpuS0() {
        return tempS0;
    }

    /**
     * 获取GPU S1当前温度。
     * @return GPU S1温度 (摄氏度)
     */
    public double getTempGpuS1() {
        return tempS1;
    }

    /**
     * 从指定文件读取GPU当前频率。
     * 假设文件内容为纯数字字符串。
     * @return GPU频率
     */
    private long readGpuFrequency() {
        // 直接解析文件内容为长整型
        return Long.parseLong(readFile(GPU_CLK_PATH));
    }

    /**
     * 从指定文件读取GPU当前Governor。
     * 文件内容为Governor名称字符串。
     * @return GPU Governor名称
     */
    private String readGovernor() {
        // 直接返回文件内容作为字符串
        return readFile(GPU_GOVERNOR_PATH);
    }

    /**
     * 从指定文件读取GPU当前使用率。
     * 文件内容可能包含百分号等非数字字符，需要提取纯数字部分。
     * @return GPU使用率数值
     */
    private long readGpuUsage() {
        // Strips every non-digit, e.g. "37 %" gives 37; a line with no digits leaves "" and
        // parseLong throws NumberFormatException.
        String gpuUsageString = readFile(GPU_USAGE_PATH);
        // 使用正则表达式过滤非数字字符后解析为长整型
        return Long.parseLong(gpuUsageString.replaceAll("[^0-9]", ""));
    }

    /**
     * 从指定路径读取温度值。
     * 文件中存储的温度值以毫摄氏度 (千分之一摄氏度) 为单位，
     * 此方法将其转换为摄氏度。
     * @param filePath 温度文件路径
     * @return 转换并解析后的温度double值
     */
    private double readTemperature(String filePath) {
        // The file holds millidegrees, e.g. 45200 gives 45.2.
        String tempString = readFile(filePath);
        // 解析温度值并除以1000，将毫摄氏度转换为摄氏度
        return Double.parseDouble(tempString) / 1000.0;
    }

    /**
     * 从指定文件读取内容。
     * @param filePath 文件路径
     * @return 文件首行内容的字符串
     */
    private String readFile(String filePath) {
        // 使用try-with-resources确保BufferedReader被关闭
        try (BufferedReader reader = new BufferedReader(new FileReader(filePath))) {
            // Only the first line is kept; an empty file yields null, which the parsers above
            // cannot parse.
            return reader.readLine(); // 读取文件的第一行
        } catch (IOException e) {
            // 处理文件读取错误，打印堆栈跟踪并返回默认值"0"
            System.err.println("Error reading file: " + filePath);
            e.printStackTrace();
            // A read failure yields "0", so callers see 0 frequency, 0 usage, 0.0 degrees and the
            // governor "0".
            return "0";
        }
    }
}
