/*
 * Start screen. A grade spinner chooses which units fill a grid, and tapping a unit opens the
 * essay list for that grade, unit position, type and search text. The grade index is restored from
 * the config at start, and the grid is rebuilt on every grade change. Three buttons open today's
 * picks for the chosen type, the profile screen with the stored ID and bound phone, and the
 * account-change screen.
 */
package com.example.zhou.iwrite;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Arrays;

// 启动界面：按年级浏览单元，今日推荐，我的资料，更换账号
public class MainActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener
{
    private Spinner  spinner_grade, spinner_type;
    private EditText et_search;
    private TextView tv_unitinfo;
    private GridView gv_units;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        spinner_grade = findViewById(R.id.spinner_grade);
        spinner_type = findViewById(R.id.spinner_type);
        et_search = findViewById(R.id.et_search);
        tv_unitinfo = findViewById(R.id.tv_unitinfo);
        gv_units = findViewById(R.id.gv_units);
        findViewById(R.id.btn_today).setOnClickListener(this);
        findViewById(R.id.btn_myinfo).setOnClickListener(this);
        findViewById(R.id.btn_changeuser).setOnClickListener(this);
        // Restores the grade index saved under user_grade, or 0 (the first grade) if none is
        // saved.
        spinner_grade.setSelection(CacheInfoMgr.getConfig(this).getInt(getString(R.string.user_grade), 0));
        spinner_grade.setOnItemSelectedListener(this);
        gv_units.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Passes the grid position as the unit number, together with the grade, type and
                // search text as they are at the moment of the click.
                UnitHelper.showWriteList(MainActivity.this, getGrade(), position, getType(), et_search.getText().toString());
            }
        });
        showUnits();
    }

    private String getGrade()
    {
        return spinner_grade.getSelectedItem().toString();
    }

    private String getType()
    {
        return spinner_type.getSelectedItem().toString();
    }

    private void showUnits()
    {
        final String grade = getGrade();
        tv_unitinfo.setText(UnitHelper.getGradeUnitInfo(this, grade));
        // Trims the unit label array to the grade's unit count, so a count of 4 keeps the first
        // four labels. A count larger than the array pads the copy with nulls.
        String[] units = Arrays.copyOf(getResources().getStringArray(R.array.unit_items), UnitHelper.getGradeUnitCount(grade));
        gv_units.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, units)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                TextView tv = (TextView) super.getView(position, convertView, parent);
                // Each cell keeps the default text view and adds the unit's image above its label.
                // grade is captured, so the adapter uses the grade it was built for.
                tv.setCompoundDrawablesWithIntrinsicBounds(0, UnitHelper.getDanyuanImageId(grade, position), 0, 0);
                return tv;
            }
        });
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        // Any grade change rebuilds the info text and the grid. The type spinner has no listener,
        // so its value is read only when a unit or a button is tapped.
        showUnits();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
    }

    @Override
    public void onClick(View view)
    {
        int iViewId = view.getId();
        if (iViewId == R.id.btn_today)
            UnitHelper.showWritelistbyType(this, getType());
        else if (iViewId == R.id.btn_myinfo)
        {
            Intent intent = new Intent(this, RegUserActivity.class);
            // The profile screen receives the stored user ID and the bound phone under the extras
            // userid and serrealname.
            intent.putExtra("userid", CacheInfoMgr.getConfig(this).getString(getString(R.string.user_key), ""));
            intent.putExtra("serrealname", CacheInfoMgr.Instance().getServRealName());
            startActivity(intent);
        }
        else if (iViewId == R.id.btn_changeuser)
            startActivity(new Intent(this, ChangeUserActivity.class));
    }
}
