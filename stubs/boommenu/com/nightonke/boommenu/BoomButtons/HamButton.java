// Stand-in for the BoomMenu library, which no registry here serves (see README): one wide menu entry.
package com.nightonke.boommenu.BoomButtons;

public class HamButton {

    public static class Builder {
        public String normalText;
        public int normalImageRes;
        public OnBMClickListener listener;

        public Builder normalText(String normalText) {
            this.normalText = normalText;
            return this;
        }

        public Builder normalImageRes(int normalImageRes) {
            this.normalImageRes = normalImageRes;
            return this;
        }

        public Builder listener(OnBMClickListener listener) {
            this.listener = listener;
            return this;
        }
    }
}
