package com.dallenor.hundredtoone.view;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Helper class for menu item representation. Menu contains separate items, and item
 * have two images: one for native state, one for clicked state
 */

public class ButtonState {
        private Bitmap bmpNative;
        private Bitmap bmpClicked;
        private boolean clicked;

        /**
         * Class constructor
         * @param nativeStateResId image id for menu item state when it is not selected
         * @param clickedStateResId image id for menu item state when it is selected
         */
        public ButtonState(Context context, int nativeStateResId, int clickedStateResId) {
                // Both images are decoded up front, so each button holds two bitmaps until
                // cleanUp.
                bmpNative = BitmapHelper.loadRes(context.getResources(), nativeStateResId);
                bmpClicked = BitmapHelper.loadRes(context.getResources(), clickedStateResId);
                clicked = false;
        }

        public void setClicked(boolean clicked) {
                this.clicked = clicked;
        }
        
        public boolean getClicked() {
                return clicked;
        }

        public Bitmap getBitmap() {
                // The clicked flag alone selects which image is drawn.
                return clicked ? bmpClicked : bmpNative;
        }

        /**
         * Both bitmaps are recycled but the fields are kept, so getBitmap must not be drawn after
         * cleanUp.
         */
        public void cleanUp() {
                if (bmpNative != null)
                        bmpNative.recycle();
                if (bmpClicked != null)
                        bmpClicked.recycle();
        }
};
