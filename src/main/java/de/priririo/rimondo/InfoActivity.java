/*
 * Shows a fixed contact information page under the app name, built as styled text from HTML
 * fragments. Utils.makeClickable ties the address, email and phone parts to map, email and phone
 * intents.
 */
package de.priririo.rimondo;

import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.widget.TextView;

import de.priririo.common.util.Utils;

import greendroid.app.GDActivity;

import java.util.Locale;

public class InfoActivity extends GDActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActionBarContentView(R.layout.info);
        setTitle(R.string.app_name);
        
        TextView view = (TextView) findViewById(R.id.info);
		// LinkMovementMethod is needed for the clickable spans in the text to react to taps.
		view.setMovementMethod(LinkMovementMethod.getInstance());
        // Only the language code is checked, so any locale whose language starts with de counts.
        boolean isGerman = Locale.getDefault().getLanguage().startsWith("de");
        view.setText(getInfoHtmlString(isGerman));
    }

    private SpannableStringBuilder getInfoHtmlString(boolean german) {
    	Log.e("Example", "is german? " + german);
    	SpannableStringBuilder htmlBuilder = new SpannableStringBuilder();

		htmlBuilder.append(Html.fromHtml("Example GmbH<br/>"));

		htmlBuilder.append(Utils.makeClickable(this, "<u>Beispielstr. 1<br/>12345 Musterstadt<br/>Deutschland</u><br/>",
				 Utils.createMapIntent("Beispielstrasse 1, 12345 Musterstadt, Deutschland")));
		// Two separate line breaks leave a blank line before the email and phone lines.
		htmlBuilder.append(Html.fromHtml("<br/>"));
		htmlBuilder.append(Html.fromHtml("<br/>"));

		htmlBuilder.append(Utils.makeClickable(this, "Email: <u>info@company.example</u><br/>", Utils.createEmailIntent("info@company.example")));
		htmlBuilder.append(Utils.makeClickable(this, "Telefon: <u>+49 000 0000000</u><br/>", Utils.createPhoneIntent("+490000000000")));

    	return htmlBuilder;
    }
}
