// Stand-in for the Adobe Creative SDK image editor's AdobeImageIntent (not served); only the members this app calls.
// Builds the same "aviary.intent.action.EDIT" intent the app sends to an installed editor.
package com.adobe.creativesdk.aviary;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

public class AdobeImageIntent {
    public static class Builder {
        private final Intent intent = new Intent("aviary.intent.action.EDIT");

        public Builder(Context context) {
            intent.putExtra("app-id", context.getPackageName());
        }

        public Builder setData(Uri uri) {
            intent.setDataAndType(uri, "image/*");
            return this;
        }

        public Builder withOutputFormat(Bitmap.CompressFormat format) {
            intent.putExtra("output-format", format.name());
            return this;
        }

        public Builder withVibrationEnabled(boolean enabled) {
            intent.putExtra("tools-vibration-disabled", !enabled);
            return this;
        }

        public Builder saveWithNoChanges(boolean save) {
            intent.putExtra("save-on-no-changes", save);
            return this;
        }

        public Intent build() {
            return new Intent(intent);
        }
    }
}
