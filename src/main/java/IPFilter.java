/*
 * Pulls IPv4 addresses and proxy ports out of lines of text with precompiled patterns. Lookarounds
 * keep any number that touches a digit or dot from being taken as an IP or port. The combined
 * patterns capture the IP as group 1 and the port as group 2, and findAll joins them as "ip:port".
 * The lookup methods return null rather than an empty result, so callers must check for null.
 */
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds IPv4 addresses and proxy ports (2 to 5 digits) in lines of text.
 */
public class IPFilter {

    //一个IP：四组1到3位数字，前后不紧接数字或点
    private static final String ipReg = "(?<![\\d.])\\d{1,3}(?:\\.\\d{1,3}){3}(?!\\.?\\d)";
    //一个端口：2到5位数字，前后不紧接数字或点
    private static final String portReg = "(?<![\\d.])\\d{2,5}(?![\\d.])";
    private static final Pattern ip = Pattern.compile(ipReg);
    private static final Pattern port = Pattern.compile(portReg);
    private static final Pattern ipAndPort = Pattern.compile("(" + ipReg + "):(\\d{2,5})(?!\\d)");
    //IP后隔着空白或网页标记跟着端口
    private static final Pattern ipSpacePort = Pattern.compile("(" + ipReg + ")(?:\\s|&nbsp;|<[^>]*>)+(" + portReg + ")");
    //IP后隔着冒号或空白跟着端口，后面可以有别的内容
    private static final Pattern freeIpPort = Pattern.compile("(" + ipReg + ")(?::|[ \\t]+)(\\d{2,5})(?!\\d)");

    /**
     * Collects every match from left to right; text with no match gives null, not an empty array.
     */
    private static String[] findAll(Matcher m) {
        ArrayList<String> found = new ArrayList<String>();
        while (m.find()) {
            found.add(m.group(1) + ":" + m.group(2));
        }
        return found.isEmpty() ? null : found.toArray(new String[found.size()]);
    }

    public static String[] findInTwoLine(String line1, String line2) {
        String ipstr = getIpInaLine(line1);
        Matcher m = port.matcher(line2);
        if (ipstr == null || !m.find()) {
            return null;
        }
        return new String[]{ipstr + ":" + m.group()};
    }

    public static String[] findIPandPort(String text) {
        return findAll(ipAndPort.matcher(text));
    }

    public static String[] findIp_Port(String line) {
        return findAll(ipSpacePort.matcher(line));
    }

    public static String formatStrToipandport(String line) {
        Matcher m = freeIpPort.matcher(line);
        return m.find() ? m.group(1) + ":" + m.group(2) : null;
    }

    public static String getIpInaLine(String line) {
        Matcher m = ip.matcher(line);
        return m.find() ? m.group() : null;
    }

    public static boolean haveIP(String line) {
        return ip.matcher(line).find();
    }

    /**
     * Splits "host:port" into {host, port}; null when s is not that form.
     */
    public static String[] splitIPandPort(String s) {
        // The pattern allows exactly one colon and a 2–5 digit port, so split always yields
        // exactly two parts.
        if (s == null || !s.trim().matches("[^\\s:]+:\\d{2,5}")) {
            return null;
        }
        return s.trim().split(":");
    }
}
