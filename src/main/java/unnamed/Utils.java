package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Static helpers: the text table, string replacement, "MM:SS" times and the saves. Each save is
 * one record in its own MIDP record store.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * Decodes texts_small.dat: UTF-8, one text a line (LF, CR ignored), line k is text k. Inside a
     * line the two characters \n stand for a line break and \\ for a backslash. Always returns
     * count strings; missing lines are "".
     */
    public static String[] decodeTexts(byte[] data, int count) {
        String[] texts = new String[count];
        for (int i = 0; i < count; i++) {
            texts[i] = "";
        }
        if (data == null) {
            System.out.println("decodeTexts: no data");
            return texts;
        }
        int pos = 0;
        // A byte order mark at the start is skipped.
        if (data.length >= 3 && (data[0] & 0xFF) == 0xEF && (data[1] & 0xFF) == 0xBB && (data[2] & 0xFF) == 0xBF) {
            pos = 3;
        }
        int line = 0;
        StringBuffer sb = new StringBuffer();
        boolean escape = false;
        while (pos < data.length && line < count) {
            int b = data[pos] & 0xFF;
            char c;
            // UTF-8 by hand: 1 to 3 byte sequences; anything longer or broken becomes '?'.
            if (b < 0x80) {
                c = (char) b;
                pos++;
            } else if ((b & 0xE0) == 0xC0 && pos + 1 < data.length) {
                c = (char) (((b & 0x1F) << 6) | (data[pos + 1] & 0x3F));
                pos += 2;
            } else if ((b & 0xF0) == 0xE0 && pos + 2 < data.length) {
                c = (char) (((b & 0x0F) << 12) | ((data[pos + 1] & 0x3F) << 6) | (data[pos + 2] & 0x3F));
                pos += 3;
            } else {
                c = '?';
                pos++;
                while (pos < data.length && (data[pos] & 0xC0) == 0x80) {
                    pos++;
                }
            }
            if (escape) {
                escape = false;
                if (c == 'n') {
                    sb.append('\n');
                    continue;
                } else if (c == '\\') {
                    sb.append('\\');
                    continue;
                }
                // Any other escape is kept as written.
                sb.append('\\');
            }
            if (c == '\n') {
                texts[line++] = sb.toString();
                sb.setLength(0);
            } else if (c == '\\') {
                escape = true;
            } else if (c != '\r') {
                sb.append(c);
            }
        }
        if (escape) {
            sb.append('\\');
        }
        // The last line may have no LF.
        if (line < count && sb.length() > 0) {
            texts[line++] = sb.toString();
        }
        System.out.println("decodeTexts: " + line + " texts");
        return texts;
    }

    /**
     * Replaces every occurrence of find. A null repl counts as "" (getAppProperty may give null).
     */
    public static String replace(String s, String find, String repl) {
        if (s == null || find == null || find.length() == 0) {
            return s;
        }
        if (repl == null) {
            repl = "";
        }
        int at = s.indexOf(find);
        if (at < 0) {
            return s;
        }
        StringBuffer sb = new StringBuffer();
        int from = 0;
        while (at >= 0) {
            sb.append(s.substring(from, at));
            sb.append(repl);
            from = at + find.length();
            at = s.indexOf(find, from);
        }
        sb.append(s.substring(from));
        return sb.toString();
    }

    /**
     * "MM:SS", both parts two digits at least. Minutes are not capped; negative times give 00:00.
     */
    public static String formatTime(long ms) {
        if (ms < 0L) {
            ms = 0L;
        }
        long seconds = ms / 1000L;
        return pad2(seconds / 60L) + ":" + pad2(seconds % 60L);
    }

    private static String pad2(long n) {
        return n < 10L ? "0" + n : Long.toString(n);
    }

    /**
     * Keeps data as the one record of store name: added when the store is empty, otherwise written
     * over the first record.
     */
    public static void writeSave(String name, ByteArrayOutputStream data) {
        RecordStore rs = null;
        try {
            byte[] bytes = data.toByteArray();
            rs = RecordStore.openRecordStore(name, true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(bytes, 0, bytes.length);
            } else {
                RecordEnumeration re = rs.enumerateRecords(null, null, false);
                int id = re.nextRecordId();
                re.destroy();
                rs.setRecord(id, bytes, 0, bytes.length);
            }
            System.out.println("writeSave(" + name + ") " + bytes.length + " bytes");
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception exception) {
                }
            }
        }
    }

    /**
     * The first record of store name as a stream, or null when there is no store, no record or
     * any error. The store is closed before returning.
     */
    public static DataInputStream openSave(String name) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, false);
            if (rs.getNumRecords() == 0) {
                return null;
            }
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            byte[] bytes = re.nextRecord();
            re.destroy();
            if (bytes == null) {
                return null;
            }
            return new DataInputStream(new ByteArrayInputStream(bytes));
        } catch (Exception exception) {
            System.out.println("openSave(" + name + ") -> no save");
            return null;
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception exception) {
                }
            }
        }
    }
}
