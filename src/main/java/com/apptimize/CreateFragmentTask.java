/*
 * Describes a fragment at a given position as an attribute set and applies it to a root listener
 * along with the host's event source, so fragment creation can be reported from a queued task.
 */
package com.apptimize;

class CreateFragmentTask extends TaggedRunnable {
    private static final String fragmentType;
    final Object fragment;
    final int position;
    final Listener rootNode;
    final ItemEventListener itemListener;

    // Decodes the XOR-obfuscated string constant
    static {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key cycles through five values by index mod 5; XORing with the same key twice
            // returns the original character.
            switch (i % 5) {
                case 0:
                    key = 30;
                    break;
                case 1:
                    key = 81;
                    break;
                case 2:
                    key = 85;
                    break;
                case 3:
                    key = 50;
                    break;
                default:
                    key = 67;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        fragmentType = new String(chars).intern();
    }

    CreateFragmentTask(ItemEventListener itemListener, Object fragment, int position, Listener rootNode) {
        this.itemListener = itemListener;
        this.fragment = fragment;
        this.position = position;
        this.rootNode = rootNode;
    }

    @Override
    public void run() {
        // The key is built from the fixed type constant, the fragment's runtime class, a null
        // third value and the position boxed as an Integer.
        AttributeSet fragmentAttributes = ViewKeyFactory.create(fragmentType, this.fragment.getClass(), null, Integer.valueOf(this.position));
        this.rootNode.apply(fragmentAttributes, this.itemListener.host.eventSource);
    }
}
