// Stand-in for the Paper library's io.paperdb.Paper: init prepares Paper's storage directory in
// the app's files dir (nothing else of Paper is used).
package io.paperdb;

import android.content.Context;
import java.io.File;

public final class Paper {
    private static File root;

    private Paper() {}

    public static void init(Context context) {
        root = new File(context.getApplicationContext().getFilesDir(), "io.paperdb");
        root.mkdirs();
    }
}
