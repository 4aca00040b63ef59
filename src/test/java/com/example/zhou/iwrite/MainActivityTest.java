/*
 * Drives MainActivity under Robolectric with a saved grade index, user key and bound phone, then
 * checks three things: the grade spinner, the unit description and the unit grid. It then clicks a
 * unit and each button and reads the intent each one starts. The preferences are written with
 * commit() before the activity is built, so onCreate sees them. next() takes the oldest started
 * intent that has not yet been read.
 */
package com.example.zhou.iwrite;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends TestSupport {
    @Test
    public void startShowsSavedGradeUnitsAndOpensEachScreen() {
        // Grade index 2 is expected to select 四年级上册, the spinner's third entry.
        config().edit().putInt("user_grade", 2).putString("user_key", "u1").commit();
        CacheInfoMgr.Instance().setServRealName("13800138000");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Spinner grade = a.findViewById(R.id.spinner_grade);
        assertEquals("四年级上册", grade.getSelectedItem());
        assertEquals(UnitHelper.getGradeUnitInfo(a, "四年级上册"), text(a, R.id.tv_unitinfo));
        GridView units = a.findViewById(R.id.gv_units);
        // The unit count follows the selected grade: 8 here, 6 after switching to position 13.
        assertEquals(8, units.getAdapter().getCount());
        TextView unit = (TextView) units.getAdapter().getView(2, null, units);
        assertEquals("第三单元作文", unit.getText().toString());
        // Index 1 of getCompoundDrawables is the top drawable, so each unit cell carries an image
        // above its label.
        assertNotNull(unit.getCompoundDrawables()[1]);
        grade.setSelection(13);
        // The selection callback is posted to the main looper; idling runs it so the grid is
        // rebuilt before its count is read.
        shadowOf().idle();
        assertEquals(6, units.getAdapter().getCount());

        // Position 13 is now selected, so the started list must carry 九年级下册 as its grade.
        units.performItemClick(null, 2, 2);
        Intent it = next(a);
        assertEquals(WriteListActivity.class.getName(), it.getComponent().getClassName());
        assertEquals("九年级下册", it.getStringExtra("key_grade"));
        a.findViewById(R.id.btn_today).performClick();
        // With no stored counter, today's page is page 1 of the manfen type.
        assertEquals("http://localhost:8765/manfen/manfen-1.html", next(a).getStringExtra("File_Name"));
        a.findViewById(R.id.btn_myinfo).performClick();
        it = next(a);
        assertEquals(RegUserActivity.class.getName(), it.getComponent().getClassName());
        assertEquals("u1", it.getStringExtra("userid"));
        assertEquals("13800138000", it.getStringExtra("serrealname"));
        a.findViewById(R.id.btn_changeuser).performClick();
        assertEquals(ChangeUserActivity.class.getName(), next(a).getComponent().getClassName());
    }

    private static org.robolectric.shadows.ShadowLooper shadowOf() {
        // Main looper shadow used to run tasks posted to the main thread.
        return org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper());
    }
}
