/*
 * Runs a single-screen phone keypad: touch listeners on twelve key views append their labels to an
 * input field, and three buttons take that text to place a call, open an SMS compose screen, or
 * save it as a new device contact. A theme index is kept as a string in the default shared
 * preferences and applied in onCreate before the layout is inflated. A chain of dialogs changes it
 * by storing the choice and then recreating the activity. The isLongClicked field links the long
 * press on the zero key to the key-up handler so one press yields either "+" or "0". Appodeal
 * calls run at creation, on settings taps, on resume and on back.
 */
package com.prinenor.easyphone.dialer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.appodeal.ads.Appodeal;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

/**
 * Holds all keypad state in the dialed text of displayInput; every action reads that text at click
 * time rather than keeping a separate copy.
 */
public class MainActivity extends Activity {
    ImageView newCall, newSMS, newContact;
    TextView pad0, pad1, pad2, pad3, pad4, pad5, pad6, pad7, pad8, pad9, padStar, padHash;
    private EditText displayInput;
    private ImageView backspace;
    SharedPreferences sPrefs;
    SharedPreferences.Editor spEditor;
    Context context;
    Intent serviceIntent = null;
    private ImageView settings;
    /**
     * Preference key whose value is the theme index as a decimal string, "0" to "2", matching both
     * the switch in applyTheme and the order of the list built in the settings dialog.
     */
    public static final String PREF_THEME = "styledialcurrthemeint";
    private Boolean isThemeAppliedAndRestartApp = false;
    /**
     * Set by the zero key's long-click listener and cleared by keypadKeyUp on every release, so it
     * only lives for the span of one press.
     */
    private Boolean isLongClicked = false;
    /**
     * Holds the list position last tapped in the theme dialog until setStyleDialTheme writes it to
     * preferences.
     */
    private int selectedTheme = 1;
    private InterstitialAd interstitial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title feature is requested right after super.onCreate because window features must
        // be set before setContentView.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Must be assigned before applyTheme, which calls setTheme through this field and would
        // hit a null reference otherwise.
        context = this;
        sPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A fresh install has no stored value, so the default "1" makes the first launch use the
        // dark style.
        String storedTheme = sPrefs.getString(PREF_THEME,"1");
        // The theme is set before setContentView so the inflated views pick up its attributes; a
        // theme set after inflation would not restyle views that already exist.
        applyTheme(Integer.parseInt(storedTheme));
        setContentView(R.layout.activity_main);


        String appKey = "YOUR_APPODEAL_APP_KEY";
        Appodeal.setBannerViewId(R.id.appodealBannerView);
        Appodeal.initialize(this, appKey, 133);
        Appodeal.show(this, 64);

        // Both interval and total are 2000 ms, so onTick does nothing and the only effect is the
        // single onFinish call about two seconds after creation.
        new CountDownTimer(2000, 2000) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                Appodeal.show(MainActivity.this, 1);
            }
        }.start();

        // One editor is created here and reused by both the first-run check below and
        // setStyleDialTheme.
        spEditor = sPrefs.edit();
        settings = findViewById(R.id.btnSettings);
        displayInput = findViewById(R.id.inputDisplay);
        backspace = findViewById(R.id.backspace);
        pad1 = findViewById(R.id.pad1);
        pad2 = findViewById(R.id.pad2);
        pad3 = findViewById(R.id.pad3);
        pad4 = findViewById(R.id.pad4);
        pad5 = findViewById(R.id.pad5);
        pad6 = findViewById(R.id.pad6);
        pad7 = findViewById(R.id.pad7);
        pad8 = findViewById(R.id.pad8);
        pad9 = findViewById(R.id.pad9);
        pad0 = findViewById(R.id.pad0);
        padStar = findViewById(R.id.padStar);
        padHash = findViewById(R.id.padHash);
        newCall = findViewById(R.id.btnCall);
        newSMS = findViewById(R.id.btnSendSms);
        newContact = findViewById(R.id.btnSaveContact);

        // When the key is absent the default "" comes back and "1" is written, so later reads find
        // the same value the first launch already used.
        if (sPrefs.getString(PREF_THEME, "").equals("")) {
            spEditor.putString(PREF_THEME, "1");
            spEditor.commit();
        }

        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Appodeal.show(MainActivity.this, 1);
                // The three entries are added in the same order as the cases in applyTheme, so a
                // tapped position can be stored directly as the theme index.
                final ArrayAdapter<String> themesList = new ArrayAdapter<String>(context, android.R.layout.select_dialog_singlechoice);
                themesList.add("Default Light Theme");
                themesList.add("Default Dark Theme");
                themesList.add("Default Pink Theme");


                final AlertDialog.Builder mainThemeDialog = new AlertDialog.Builder(context);
                mainThemeDialog.setTitle("Select Theme");
                mainThemeDialog.setIcon(android.R.drawable.ic_menu_agenda);

                // The handler runs two confirmation steps: "No" reopens this same list, while
                // "Apply" saves the index and then offers a restart, because the new theme only
                // takes effect when onCreate runs again.
                mainThemeDialog.setAdapter(themesList,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int selectedItem) {
                                // Stored in the field before the confirmation dialog opens, so if
                                // the user taps "No" and chooses again, the later choice
                                // overwrites it.
                                selectedTheme = selectedItem;

                                String themeName = themesList.getItem(selectedItem);
                                final AlertDialog.Builder themeOkMsg = new AlertDialog.Builder(context);
                                themeOkMsg.setTitle("Now Theme is:");
                                themeOkMsg.setMessage(themeName);
                                themeOkMsg.setPositiveButton("Restart App",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                                restartStyleDial();
                                            }
                                        });


                                final AlertDialog.Builder alert = new AlertDialog.Builder(context);
                                alert.setTitle("Apply This Theme?")
                                        .setIcon(android.R.drawable.ic_menu_agenda)
                                        .setMessage(themeName)
                                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                                mainThemeDialog.show();
                                            }
                                        }).setPositiveButton("Apply", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        // Saving comes before the restart dialog so the preference
                                        // is already written whenever the user taps "Restart App".
                                        setStyleDialTheme();
                                        themeOkMsg.show();
                                    }
                                }).show();

                            }
                        });
                mainThemeDialog.setNegativeButton("Cancel", null);
                mainThemeDialog.show();

            }
        });

        newCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String numToCall = displayInput.getText().toString();
                if(!TextUtils.isEmpty(numToCall)) {
                    // Uri.encode escapes characters that are special in a URI, so dialed "+1#"
                    // becomes "tel:%2B1%23" and the "#" is not read as a fragment marker; "*" is
                    // left as is.
                    String callUri = "tel:"+Uri.encode(numToCall);
                    // ACTION_CALL places the call directly, without the system dialer in between,
                    // and needs the CALL_PHONE permission granted at the time of the call or
                    // startActivity throws a SecurityException.
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse(callUri));
                    startActivity(callIntent);
                } else {
                    Toast.makeText(context, "Please dial a number to Call", Toast.LENGTH_SHORT).show();
                }
            }
        });
        newSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String numToSms = displayInput.getText().toString();
                if(!TextUtils.isEmpty(numToSms)) {
                    // ACTION_SENDTO with an "smsto:" URI opens a messaging app addressed to the
                    // encoded number, with no message body set.
                    Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"+Uri.encode(numToSms)));
                    startActivity(smsIntent);
                } else {
                    Toast.makeText(context, "Please dial a number to SMS", Toast.LENGTH_SHORT).show();
                }

            }
        });

        newContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The number is captured when the button is clicked, so edits to the field while
                // the name dialog is open do not change what is saved.
                final String numTosave = displayInput.getText().toString();
                if(!TextUtils.isEmpty(numTosave)) {
                    final EditText newName = new EditText(context);
                    AlertDialog.Builder addToContacts = new AlertDialog.Builder(context);
                    addToContacts
                            .setTitle("Add New Contact")
                            .setIcon(R.drawable.dark_ic_action_add_person)
                            .setView(newName)
                            .setNegativeButton("Cancel", null)
                            .setPositiveButton("Add", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    String name = newName.getText().toString();
                                    // Only a non-empty name reaches addContact, so from here both
                                    // of its null checks always pass and all three inserts are
                                    // built.
                                    if(!TextUtils.isEmpty(name)) {
                                        addContact(name,numTosave);
                                    } else {
                                        Toast.makeText(context,"Name field was empty",Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }).show();
                } else {
                    Toast.makeText(context,"Please dial a number to Add Contact",Toast.LENGTH_SHORT).show();
                }

            }
        });

        backspace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backSpace(0);
            }
        });
        // Returning false means the long press is not marked as consumed, so the view may still
        // deliver its normal click on release. That runs backSpace(0) on the text that was just
        // cleared, which leaves it empty.
        backspace.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                backSpace(1);
                return false;
            }
        });

        // Each key listener returns false so the view keeps its own touch processing; that is what
        // lets pad0's long-click listener fire while the finger is still down.
        pad1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    keypadKeyDown(pad1);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    keypadKeyUp(pad1);
                }
                return false;
            }
        });

        pad2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    keypadKeyDown(pad2);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    keypadKeyUp(pad2);
                }
                return false;
            }
        });

        pad3.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    keypadKeyDown(pad3);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    keypadKeyUp(pad3);
                }
                return false;
            }
        });


        pad4.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    keypadKeyDown(pad4);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    keypadKeyUp(pad4);
                }
                return false;
            }
        });

        pad5.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    keypadKeyDown(pad5);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    keypadKeyUp(pad5);
                }
                return false;
            }
        });

        pad6.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    keypadKeyDown(pad6);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    keypadKeyUp(pad6);
                }
                return false;
            }
        });

        pad7.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    keypadKeyDown(pad7);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    keypadKeyUp(pad7);
                }
                return false;
            }
        });

        pad8.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    keypadKeyDown(pad8);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    keypadKeyUp(pad8);
                }
                return false;
            }
        });

        pad9.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    keypadKeyDown(pad9);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    keypadKeyUp(pad9);
                }
                return false;
            }
        });

        padStar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    keypadKeyDown(padStar);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    keypadKeyUp(padStar);
                }
                return false;
            }
        });

        pad0.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    keypadKeyDown(pad0);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    keypadKeyUp(pad0);
                }
                return false;
            }
        });

        // The long press fires while the key is still held, before ACTION_UP, so the flag is
        // already set when keypadKeyUp runs and the "0" is skipped.
        pad0.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                isLongClicked = true;
                appendToDisplayInput("+");
                return false;
            }
        });

        padHash.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    keypadKeyDown(padHash);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    keypadKeyUp(padHash);
                }
                return false;
            }
        });


    }


    public void keypadKeyDown(TextView v) {
    }

    /**
     * Appends the key's visible label, for example "5" from pad5, so each key's text in the layout
     * is exactly what gets dialed.
     */
    public void keypadKeyUp(TextView v) {
        // A long press on 0 already appended "+", so skip the digit on release
        if(!isLongClicked)
            appendToDisplayInput(v.getText().toString());
        // Cleared on every release so the next ordinary tap on any key appends normally.
        isLongClicked = false;
    }


    /**
     * Replaces the whole text with old text plus the new piece, which always places input at the
     * end no matter where the cursor is.
     */
    public void appendToDisplayInput(String text) {
        String prevText = displayInput.getText().toString();
        displayInput.setText(prevText + text);
    }


    /**
     * Type 0 drops the last character, so "123" becomes "12" and an empty field is left as is;
     * type 1 clears everything; any other value does nothing.
     */
    public void backSpace(int type) {
        String prevText = displayInput.getText().toString();
        if (type == 0 && !prevText.equals("")) {
            displayInput.setText(prevText.substring(0, prevText.length() - 1));
        } else if (type == 1) {
            displayInput.setText("");
        }
    }


    /**
     * Builds one batch: a raw contact insert first, then name and phone data rows that point back
     * to it.
     */
    private void addContact(String DisplayName, String MobileNumber) {
        ArrayList<ContentProviderOperation> contentProviderOperations = new ArrayList<ContentProviderOperation>();

        contentProviderOperations.add(ContentProviderOperation.newInsert(
                ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());
        if (DisplayName != null) {
            contentProviderOperations.add(ContentProviderOperation.newInsert(
                    ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(
                            ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                            0)
                    .withValue(
                            ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(
                            ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                            DisplayName).build());
        }
        if (MobileNumber != null) {
            contentProviderOperations.add(ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(
                            ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
                    .withValue(
                            ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(
                            ContactsContract.CommonDataKinds.Phone.NUMBER,
                            MobileNumber)
                    .withValue(
                            ContactsContract.CommonDataKinds.Phone.TYPE,
                            ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE).build());
        }
        // Both success and failure are reported with a toast; the exception message is shown to
        // the user, and nothing is retried.
        try {
            getContentResolver().applyBatch(
                    ContactsContract.AUTHORITY, contentProviderOperations);
            Toast.makeText(getBaseContext(), "New contact added successfully", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getBaseContext(), "Exception: " + e.getMessage(),
                    Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Values 0, 1 and 2 select light, dark and pink; any other stored number falls back to dark,
     * the same as 1.
     */
    public void applyTheme(int themeInt) {
        switch (themeInt) {
            case 0:
                context.setTheme(R.style.StyleDialThemeLight);
                break;
            case 1:
                context.setTheme(R.style.StyleDialThemeDark);
                break;
            case 2:
                context.setTheme(R.style.StyleDialThemePink);
                break;
            default:
                context.setTheme(R.style.StyleDialThemeDark);
        }
    }

    /**
     * commit writes synchronously, so the new value is on disk before the restart that reads it in
     * onCreate.
     */
    public void setStyleDialTheme() {
        spEditor.putString(PREF_THEME, String.valueOf(selectedTheme));
        spEditor.commit();
        isThemeAppliedAndRestartApp = true;
    }

    @SuppressLint("NewApi")
    public void restartStyleDial() {
        // recreate runs onCreate again in the same task, which rereads PREF_THEME. Older versions
        // instead finish and relaunch with the same intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            recreate();
        } else {
            Intent restartIntent = getIntent();
            finish();
            startActivity(restartIntent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with no items inflated gives the activity an options menu that has no
        // entries.
        return true;
    }


    @Override
    public void onResume() {
        super.onResume();
        // The ad library is told about every resume, including the one that follows a recreate
        // after a theme change.
        Appodeal.onResume(this, 4);
    }

    @Override
    public void onBackPressed() {
        // The ad is requested before super.onBackPressed, which then finishes the activity as
        // usual.
        Appodeal.show(this, 128);
        super.onBackPressed();
    }
}
