package com.apptimize;

class CreateFragmentTask extends TaggedRunnable {
    private static final String string;
    final Object val$fragment;
    final int val$pos;
    final Listener val$rootNode;
    final ItemEventListener this$1;

    // Decodes the XOR-obfuscated string constant
    static {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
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
        string = new String(chars).intern();
    }

    CreateFragmentTask(ItemEventListener this$1, Object obj, int i, Listener listener) {
        this.this$1 = this$1;
        this.val$fragment = obj;
        this.val$pos = i;
        this.val$rootNode = listener;
    }

    @Override
    public void run() {
        AttributeSet fragmentAttributes = ViewKeyFactory.create(string, this.val$fragment.getClass(), null, Integer.valueOf(this.val$pos));
        this.val$rootNode.apply(fragmentAttributes, this.this$1.host.eventSource);
    }
}
