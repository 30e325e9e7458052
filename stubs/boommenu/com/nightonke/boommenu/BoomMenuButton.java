// Stand-in for the BoomMenu library, which no registry here serves (see README): a button that, when
// tapped, lists its entries with their text and image in a dialog; tapping an entry closes the dialog
// and calls that entry's listener with its index.
package com.nightonke.boommenu;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nightonke.boommenu.BoomButtons.HamButton;

import java.util.ArrayList;
import java.util.List;

public class BoomMenuButton extends Button {

    private final List<HamButton.Builder> builders = new ArrayList<>();

    public BoomMenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Menu");
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boom();
            }
        });
    }

    // Ham, a list of wide entries, is the only kind this stand-in draws.
    public void setButtonEnum(ButtonEnum buttonEnum) {
    }

    public void addBuilder(HamButton.Builder builder) {
        builders.add(builder);
    }

    private void boom() {
        LinearLayout entries = new LinearLayout(getContext());
        entries.setOrientation(LinearLayout.VERTICAL);
        final AlertDialog dialog = new AlertDialog.Builder(getContext()).setView(entries).create();
        for (int i = 0; i < builders.size(); i++) {
            final int index = i;
            final HamButton.Builder builder = builders.get(i);
            TextView entry = new TextView(getContext());
            entry.setText(builder.normalText);
            entry.setCompoundDrawablesWithIntrinsicBounds(builder.normalImageRes, 0, 0, 0);
            entry.setCompoundDrawablePadding(24);
            entry.setPadding(32, 24, 32, 24);
            entry.setGravity(Gravity.CENTER_VERTICAL);
            entry.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    builder.listener.onBoomButtonClick(index);
                }
            });
            entries.addView(entry);
        }
        dialog.show();
    }
}
