package com.bririlin.appstudio.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bririlin.appstudio.AppStudioCore;

import java.util.ArrayList;
import java.util.List;

/**
 * The font sizes an issue's pages were made in.
 */
public class Font {

    /**
     * The distinct font sizes of the issue's pages, ascending.
     */
    public static List<Integer> fontSizeForIssue(SQLiteDatabase db, String issueIdentifier) {
        List<Integer> sizes = new ArrayList<Integer>();
        Cursor c = db.rawQuery("SELECT DISTINCT p.fontSize FROM Page AS p INNER JOIN Issue AS i ON p.issue=i._id "
                + "WHERE i.identifier=? AND p.fontSize IS NOT NULL ORDER BY p.fontSize ASC", new String[] { issueIdentifier });
        try {
            while (c.moveToNext()) {
                sizes.add(c.getInt(0));
            }
        } finally {
            c.close();
        }
        return sizes;
    }

    /**
     * The size for this device: the largest on a smartphone, the smallest otherwise.
     */
    public static int appropriateSizeForIssue(List<Integer> sizes, String issueIdentifier) {
        if (sizes.isEmpty()) {
            return 0;
        }
        return AppStudioCore.getInstance().isSmartPhone() ? sizes.get(sizes.size() - 1) : sizes.get(0);
    }
}
