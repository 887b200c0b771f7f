package unnamed;

import javax.microedition.lcdui.Canvas;

public final class KeyBuffer
{
    private byte[] types = new byte[50];
    private char[] chars = new char[50];
    private int readPos = 0;
    private int writePos = 0;
    public int eventType = 0;
    private char lastChar;
    public boolean hasEvents = false;

    private static int lastKey = 0;

    public static int getDebugInfo()
    {
        return lastKey;
    }

    public final synchronized char pollKey()
    {
        if (!hasEvents)
            return(char)65535;
        eventType = types[readPos];
        lastChar = chars[readPos];
        readPos += 1;
        if (readPos == 50)
            readPos = 0;
        hasEvents = (readPos != writePos);
        return lastChar;
    }

    public final synchronized void clear()
    {
        readPos = writePos;
        hasEvents = false;
    }

    private void push(byte type, char c)
    {
        chars[writePos] = c;
        types[writePos] = type;
        writePos += 1;
        if (writePos == 50)
            writePos = 0;
        hasEvents = true;
    }

    public final synchronized void press(int keyCode)
    {
        lastKey = keyCode;
        int i = digitIndex(keyCode);
        if (i != -1)
        {
            push((byte) 0, "0123456789*#".charAt(i));
            return;
        }

        char action = navKeyChar(keyCode);
        if (action != '\uffff')
            push((byte) 0, action);
    }

    public final synchronized void release(int keyCode)
    {
        lastKey = keyCode;
        int i = digitIndex(keyCode);
        if (i != -1)
        {
            push((byte) 1, "0123456789*#".charAt(i));
            return;
        }

        char action = navKeyChar(keyCode);
        if (action != '\uffff')
            push((byte) 1, action);
    }

    private static int digitIndex(int keyCode)
    {
        switch (keyCode)
        {
            case Canvas.KEY_NUM0:
                return 0;
            case Canvas.KEY_NUM1:
                return 1;
            case Canvas.KEY_NUM2:
                return 2;
            case Canvas.KEY_NUM3:
                return 3;
            case Canvas.KEY_NUM4:
                return 4;
            case Canvas.KEY_NUM5:
                return 5;
            case Canvas.KEY_NUM6:
                return 6;
            case Canvas.KEY_NUM7:
                return 7;
            case Canvas.KEY_NUM8:
                return 8;
            case Canvas.KEY_NUM9:
                return 9;
            case Canvas.KEY_STAR:
                return 10;
            case Canvas.KEY_POUND:
                return 11;
            default:
                return -1;
        }
    }

    private static char navKeyChar(int keyCode)
    {
        switch (keyCode)
        {
            case -21:
            case 21:
                return '\u0000';
            case -22:
            case 22:
                return '\u0001';
            case -20:
            case 20:
                return '\u0002';
            case -2:
            case 2:
                return '\u0003';
            case -5:
            case 5:
                return '\u0004';
            case -1:
            case 1:
                return '\u0005';
            case -6:
            case 6:
                return '\006';
            case -8:
                return '\007';
        }
        return '\uffff';
    }

}
