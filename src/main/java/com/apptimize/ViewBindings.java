/*
 * Registers a ready-made integer binding for LinearLayout with a ViewBindingRegistry. It is built
 * with ViewBinding.createForClass and a ViewSource value source, under a name computed once in the
 * static block.
 */
package com.apptimize;

import android.widget.LinearLayout;

/**
 * A set of bindings for commonly used views.
 */
public class ViewBindings
{
    final static String TAG = ViewBindings.class.getSimpleName();

    private final static String bindingName;

    //Decodes the XOR-obfuscated binding name
    static
    {
        char[] chars = "".toCharArray();

        for (int k = 0; k < chars.length; k++) {
            int key;
            // The key cycles every five characters; position 6 gives 6 % 5 = 1, which selects key
            // 98.
            switch (k % 5) {
                case 0:
                    key = 15;
                    break;
                case 1:
                    key = 98;
                    break;
                case 2:
                    key = 9;
                    break;
                case 3:
                    key = 12;
                    break;
                default:
                    key = 122;
                    break;
            }
            chars[k] = (char) (chars[k] ^ key);
        }

        bindingName = (new String(chars)).intern();
    }

    static public void bindLinearLayout(ViewBindingRegistry viewBindingRegistry) {
        // Each call builds a new binding object and passes it to registerAndBind.
        viewBindingRegistry.registerAndBind(
                ViewBinding.createForClass(
                        bindingName,
                        ValueSource.of(new ViewSource()),
                        LinearLayout.class
                )
        );
    }
}
