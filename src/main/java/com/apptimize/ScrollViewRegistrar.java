/*
 * Registers one view binding for ScrollView with a binding registry. A static initializer first
 * fills a two-entry string table by XOR-transforming each entry one character at a time. register
 * then passes one entry as the binding's first argument and uses the other as the boolean property
 * looked up on ScrollView, with a Boolean JSON attribute and an identity converter.
 */
package com.apptimize;

import android.widget.ScrollView;

public class ScrollViewRegistrar {
    private static final String[] strings;
    static {
        String[] decoded = new String[2];
        String[] target = decoded;
        int index = 0;
        String pending = "";
        int phase = -1;
        // The first pass, at phase -1, takes the default case, which fills slot 0 and moves to
        // slot 1. The next pass takes case 0, which fills slot 1 and publishes the table.
        l1: while (true) {
            int prevPhase = phase;
            char[] chars = pending.toCharArray();
            int k = 0;
            char[] chars1 = chars;
            int n = chars1.length;
            int loop;
            // A one-character entry goes straight to the XOR step; an empty entry is stored at
            // once because k and n are both 0.
            if (n == 1) {
                loop = 0;
            } else {
                loop = 1;
            }
            while (true) {
                if (loop == 0) {
                    char[] chars2 = chars1;
                    int k2 = k;
                    while (true) {
                        char ch = chars2[k2];
                        int key;
                        // Each character is XORed with a key chosen by its position modulo 5, so
                        // positions 0 and 5 use the same key.
                        switch (k % 5) {
                            case 0:
                                key = 98;
                                break;
                            case 1:
                                key = 66;
                                break;
                            case 2:
                                key = 120;
                                break;
                            case 3:
                                key = 57;
                                break;
                            default:
                                key = 117;
                                break;
                        }
                        chars2[k2] = (char) (ch ^ key);
                        k++;
                        // Always breaks after one character, since n is at least 1 here; the
                        // enclosing loop then checks whether all n characters are done.
                        if ((n = n) != 0) {
                            break;
                        }
                        chars2 = chars1;
                        k2 = n;
                    }
                    loop = 1;
                    continue;
                }
                if ((n = n) <= k) {
                    String str = new String(chars1).intern();
                    int k2 = n;
                    switch (prevPhase) {
                        case 0:
                            target[index] = str;
                            strings = decoded;
                            break l1;
                        default:
                            target[index] = str;
                            target = decoded;
                            index = 1;
                            pending = "";
                            phase = 0;
                            continue l1;
                    }
                }
                loop = 0;
            }
        }
    }

    /**
     * Builds the binding from both table entries and passes it to registerAndBind. Class loading
     * runs the static initializer first, so the table is filled before this method reads it.
     */
    public static void register(ViewBindingRegistry bindingRegistry) {
        ViewBinding viewBinding = ViewBinding.create(
                strings[1],
                JsonAttribute.BOOLEAN,
                IdentityConverter.of(Boolean.class),
            TypeUtils.createProperty(
                ScrollView.class,
                boolean.class,
                strings[0]));
        bindingRegistry.registerAndBind(viewBinding);

    }
}
