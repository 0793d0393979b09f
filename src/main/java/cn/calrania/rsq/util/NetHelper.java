package cn.calrania.rsq.util;

public class NetHelper {

    /**
     * True for a dotted IPv4 address such as 10.0.0.1: four decimal parts from 0 to 255.
     */
    public static boolean isValidIpAddress(String ip) {
        if (ip == null) {
            return false;
        }
        String[] parts = ip.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            if (part.isEmpty() || part.length() > 3 || !part.chars().allMatch(Character::isDigit)
                    || Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }
}
