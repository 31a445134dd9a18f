/*
 * Parses a status line into a numeric code and reason text, and renders the pair back as text. It
 * accepts two fixed prefixes that place the three-digit code at different offsets. Malformed input
 * raises ProtocolException with the offending line appended to a message.
 */
package com.apptimize;

import java.net.ProtocolException;

public final class StatusLine
{
    public final int code;
    public final String reason;

    public StatusLine(int code, String reason)
    {
        this.code = code;
        this.reason = reason;
    }

    /** Returns null if the given line is null. */
    public static StatusLine parse(String statusLineString) throws ProtocolException
    {
        if (statusLineString == null)
        {
            return null;
        }

        // The first prefix requires a space at index 8 and places the code at index 9. The second
        // places it at index 4 with no space check.
        int codeStart;
        if (statusLineString.startsWith(messages[1]))
        {
            if (statusLineString.length() < 9 || statusLineString.charAt(8) != ' ')
            {
                throw new ProtocolException(messages[5] + statusLineString);
            }
            codeStart = 9;
        }
        else if (statusLineString.startsWith(messages[2]))
        {
            codeStart = 4;
        }
        else
        {
            throw new ProtocolException(messages[0] + statusLineString);
        }
        // Ensures the three code characters exist; for example, with codeStart 9 the line needs at
        // least 12 characters.
        if (statusLineString.length() < codeStart + 3)
        {
            throw new ProtocolException(messages[6] + statusLineString);
        }
        int code;
        try
        {
            // Integer.parseInt runs on the three-character slice, and non-numeric characters
            // become a ProtocolException.
            code = Integer.parseInt(statusLineString.substring(codeStart, codeStart + 3));
        }
        catch (NumberFormatException e)
        {
            throw new ProtocolException(messages[3] + statusLineString);
        }

        // A line that ends right after the code yields an empty reason, not null. Otherwise a
        // single space must follow the code, and everything after it becomes the reason, e.g. from
        // index 13 when codeStart is 9.
        String reason = "";
        if (statusLineString.length() > codeStart + 3)
        {
            if (statusLineString.charAt(codeStart + 3) != ' ')
            {
                throw new ProtocolException(messages[4] + statusLineString);
            }
            reason = statusLineString.substring(codeStart + 4); // Drop the leading space;
        }
        return new StatusLine(code, reason);
    }

    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder();
        // The space and reason are left out only for a null reason, which parse never produces; an
        // empty parsed reason still gets the trailing space.
        result.append(code);
        if (reason != null)
        {
            result.append(' ').append(reason);
        }
        return result.toString();
    }

    private static final String[] messages = {
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode("")
    };

    // Strings are stored XOR-encoded with a repeating five-value key.
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 78;
                    break;
                case 1:
                    key = 28;
                    break;
                case 2:
                    key = 113;
                    break;
                case 3:
                    key = 21;
                    break;
                default:
                    key = 26;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
