// Stand-in for the BoomMenu library, which no registry here serves (see README).
package com.nightonke.boommenu.BoomButtons;

public interface OnBMClickListener {
    void onBoomButtonClick(int index);
}
