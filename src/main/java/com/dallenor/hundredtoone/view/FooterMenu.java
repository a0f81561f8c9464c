/*
 * Builds a single MenuImagesRow from the buttons_footer drawable and forwards taps to a
 * FooterMenuListener: image index 0 calls OnSettingsClick and index 1 calls OnInfoClick.
 */
package com.dallenor.hundredtoone.view;

import android.content.Context;
import android.util.AttributeSet;

import com.dallenor.hundredtoone.R;

public class FooterMenu extends MenuBaseView {
        private FooterMenuListener listener = null;
        private MenuImagesRow row;
        private static final int BTN_WIDTH = 100;
        private static final int BTN_HEIGHT = 100;
        
        
        public static interface FooterMenuListener {
                public void OnSettingsClick();
                public void OnInfoClick();
        }

        public FooterMenu(Context context, AttributeSet attrs) {
                super(context, attrs);
                
                setPercent(8);
                row = new MenuImagesRow(context, R.drawable.buttons_footer, BTN_WIDTH, BTN_HEIGHT, 2);
                row.remapImage(0, 2); // reorder images of the row
                addRow(row);
        }

        public void setListener(FooterMenuListener listener) {
                this.listener = listener;
        }

        @Override
        public void onItemClick(int rowNum, int imgIdx) {
                // With no listener set, taps are ignored; rowNum is not read because only one row
                // is added, and indices other than 0 and 1 do nothing.
                if (listener != null) {
                        if (imgIdx == 1)
                                listener.OnInfoClick();
                        if (imgIdx == 0)
                                listener.OnSettingsClick();
                }
        }

}
