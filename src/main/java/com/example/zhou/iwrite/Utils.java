package com.example.zhou.iwrite;

import java.util.Random;

public class Utils
{
    public static int generateKey()
    {
        // nextInt(0xFFFE) gives 0 to 65533, so the key lies between 1 and 65534 and is never 0.
        // XOR with it therefore changes every character.
        return 1 + new Random().nextInt(0xFFFE);
    }

    // 用 key 对用户ID逐字异或，写成十六进制
    public static String createEncryptString(String strUserId, int key)
    {
        StringBuilder sb = new StringBuilder();
        for (char c : strUserId.toCharArray())
            sb.append(String.format("%04x", (c ^ key) & 0xFFFF));
        return sb.toString();
    }
}
