/*
 * Lets the user create a new saved text entry or edit an existing one, choosing one of three
 * patterns (0, 1, 2) with radio buttons and seeing a running character count. The launching Intent
 * decides the mode: an empty "text" extra means create, otherwise the screen edits the row named
 * by "id", with "radio" as its starting pattern. onCreate reads these extras before initViews and
 * bindListeners, because both depend on initialText and initialPattern. OK writes through TextDao
 * and finishes with RESULT_OK; back only finishes.
 */
package com.britezo.alphashow.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.db.TextDao;
import app.model.TextItem;

import com.britezo.alphashow.R;

/**
 * 添加/编辑点阵文字界面
 */
public class AddActivity extends Activity implements View.OnClickListener {
    private RelativeLayout backLayout;
    private RadioGroup radioGroup;
    private RadioButton radioZero;
    private RadioButton radioOne;
    private RadioButton radioTwo;

    private TextView okView;
    private TextView countView;
    private EditText editText;

    private Context context;
    /**
     * Current selection, changed by the radio listener; it starts at 1 and stays there if
     * initialPattern is outside 0 to 2.
     */
    private int pattern = 1;
    private int initialPattern = 1;

    private String initialText;
    /**
     * -1 means no row id was passed; in edit mode nothing is saved then.
     */
    private int editId = -1;

    // 字符数：大于0xff的字符计2，其余计1
    public int countBytes(String text) {
        // Example: "A中" gives 1 + 2 = 3. Counting is per UTF-16 char, so a character outside the
        // Basic Multilingual Plane is two surrogate chars and counts 4.
        if (text == null || text.length() == 0) {
            return 0;
        }
        char[] c = text.toCharArray();
        int len = 0;
        for (int i = 0; i < c.length; i++) {
            len++;
            if (c[i] > 0xff)
                len++;
        }
        return len;
    }

    private TextDao textDao;
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // The whole text is recounted on every edit, so the counter shows the total length,
            // not the change.
            int len = countBytes(s.toString());
            countView.setText(len + "");
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private void bindListeners() {
        okView.setOnClickListener(this);
        backLayout.setOnClickListener(this);
        // Each branch sets pattern and shows only the chosen button as on; a checked id matching
        // none of the three changes nothing.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == radioZero.getId()) {
                    radioZero.setBackgroundResource(R.drawable.on);
                    radioOne.setBackgroundResource(R.drawable.off);
                    radioTwo.setBackgroundResource(R.drawable.off);
                    pattern = 0;
                }
                if (checkedId == radioOne.getId()) {
                    radioZero.setBackgroundResource(R.drawable.off);
                    radioOne.setBackgroundResource(R.drawable.on);
                    radioTwo.setBackgroundResource(R.drawable.off);
                    pattern = 1;
                }
                if (checkedId == radioTwo.getId()) {
                    radioZero.setBackgroundResource(R.drawable.off);
                    radioOne.setBackgroundResource(R.drawable.off);
                    radioTwo.setBackgroundResource(R.drawable.on);
                    pattern = 2;
                }
            }
        });
    }


    private void initViews() {
        backLayout = findViewById(R.id.rl_back);
        radioGroup = findViewById(R.id.radiogroup);
        radioZero = findViewById(R.id.radio_btn_0);
        radioOne = findViewById(R.id.radio_btn_1);
        radioTwo = findViewById(R.id.radio_btn_2);
        // Only the backgrounds and pattern are set here; the RadioGroup's checked button stays as
        // the layout declares, and a value outside 0 to 2 highlights no button.
        switch (initialPattern) {
            case 0:
                radioZero.setBackgroundResource(R.drawable.on);
                radioOne.setBackgroundResource(R.drawable.off);
                radioTwo.setBackgroundResource(R.drawable.off);
                pattern = 0;
                break;
            case 1:
                radioZero.setBackgroundResource(R.drawable.off);
                radioOne.setBackgroundResource(R.drawable.on);
                radioTwo.setBackgroundResource(R.drawable.off);
                pattern = 1;
                break;
            case 2:
                radioZero.setBackgroundResource(R.drawable.off);
                radioOne.setBackgroundResource(R.drawable.off);
                radioTwo.setBackgroundResource(R.drawable.on);
                pattern = 2;
                break;
            default:
                break;
        }
        okView = findViewById(R.id.tv_ok);
        countView = findViewById(R.id.textView2);
        editText = findViewById(R.id.edtext);

        // The watcher is added before the setText below, so the counter already shows the
        // prefilled text's count.
        editText.addTextChangedListener(textWatcher);

        if (!initialText.equals("")) {
            editText.setText(initialText);
        }

    }

    @Override
    public void onClick(View v) {
        String text;
        switch (v.getId()) {
            case R.id.rl_back:
                finish();
                break;
            case R.id.tv_ok:
                text = editText.getText().toString();
                // The mode is chosen by initialText: empty means create, anything else means edit.
                if (initialText.equals("")) {
                    if (!text.equals("")) {

                        TextItem item = new TextItem();
                        item.setText(text);
                        item.setPattern(pattern);
                        // The new row keeps TextItem's default checked value of 0, and its id is
                        // assigned by the database.
                        textDao.insert(item);

                    } else {
                        Toast.makeText(context, "输入为空！", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (editId != -1) {

                        // Nothing is written when both text and pattern are unchanged. Example:
                        // initial "Hi" with pattern 1, saved as "Hi" with pattern 2, calls only
                        // updatePattern.
                        if (!(text.equals(initialText) && pattern == initialPattern)) {
                            // 点击编辑点阵文字，修改了内容

                            if (!text.equals("")) {
                                // 修改后的文字内容不为空

                                if (!text.equals(initialText)) {
                                    // 修改了文字内容
                                    textDao.updateText(text, editId);
                                }
                                if (pattern != initialPattern) {
                                    // 修改了pattern
                                    textDao.updatePattern(pattern, editId);
                                }
                            } else {
                                // Clearing the text in edit mode writes nothing, not even a
                                // changed pattern.
                                Toast.makeText(context, "输入为空！", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
                // RESULT_OK is returned on every OK path, including empty input and no change.
                setResult(RESULT_OK);
                finish();
                break;
            default:
                // Returning here skips the transition for clicks from any other view.
                return;
        }
        // Runs after finish on both the back and OK paths, so this closing animation replaces the
        // default one.
        overridePendingTransition(R.anim.activity_rx, R.anim.activity_close);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add);
        context = this;
        textDao = TextDao.getInstance(AddActivity.this);

        Intent intent = getIntent();
        initialText = intent.getStringExtra("text");
        initialPattern = intent.getIntExtra("radio", 1);
        editId = intent.getIntExtra("id", -1);

        initViews();
        bindListeners();

    }

}
