package com.torrotix.commons.util.unix;

/**
 * An immutable view of the Unix permissions of a path: its mode bits, owning user and group.
 */
public class UnixPermissions {

    /**
     * Create permissions from an octal mode such as "755" or "0644".
     *
     * @param mode one to four octal digits: the permission bits, optionally led by the setuid,
     * setgid and sticky bits
     * @param user the owning user, may be null or empty when not recorded
     * @param group the owning group, may be null or empty when not recorded
     * @throws ModeParseException if the mode is null, empty, too long or not octal
     */
    public static UnixPermissions createFromOctal(String mode, String user, String group)
    throws ModeParseException {
        if (mode == null || mode.isEmpty()) {
            throw new ModeParseException("No mode given");
        }
        // At most four digits keeps the value within 07777 (4095), so the int cannot overflow.
        if (mode.length() > 4) {
            throw new ModeParseException("Mode is longer than four octal digits: " + mode);
        }
        int value = 0;
        for (int i = 0; i < mode.length(); i++) {
            char c = mode.charAt(i);
            // Signs, spaces and the digits 8 and 9 are all refused here.
            if (c < '0' || c > '7') {
                throw new ModeParseException("Mode is not octal: " + mode);
            }
            // E.g. "755": 7*64 + 5*8 + 5 = 493. A leading zero adds nothing, so "0644" equals
            // "644".
            value = value * 8 + (c - '0');
        }
        return new UnixPermissions(value, user, group);
    }

    private final int mode;
    private final String user;
    private final String group;

    private UnixPermissions(int mode, String user, String group) {
        this.mode = mode;
        this.user = user;
        this.group = group;
    }

    /**
     * @return the mode in octal, at least three digits, e.g. "755" or "4755"
     */
    public String getOctalMode() {
        // Padded to three digits: mode 7 gives "007"; "0644" comes back as "644".
        return String.format("%03o", mode);
    }

    public String getUser() {
        return user;
    }

    public String getGroup() {
        return group;
    }
}
