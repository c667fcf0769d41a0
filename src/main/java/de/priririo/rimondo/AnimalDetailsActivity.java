/*
 * Shows one animal's details and lets the user upload photos and videos for it. onCreate reads
 * animalId from the intent extras and looks the Animal up in the local database; if there is no
 * row, FetchAnimalTask loads it from the server, stores it and chains FetchAnimalImageTask,
 * otherwise the cached copy is shown and only the media counts and a missing picture are fetched.
 * A segmented radio group drives changeContent, which puts the detail list, the image gallery or
 * the video gallery into contentview. Gallery position 0 opens a take-or-pick dialog, and
 * onActivityResult hands the chosen file to HttpMultipartPost. The fields animal,
 * animalImageCount, animalVideoCount and networkError are shared by the tasks, adapters and
 * changeContent, and are written only in onCreate, UI callbacks or onPostExecute.
 */
package de.priririo.rimondo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.makeramen.segmented.SegmentedRadioGroup;

import de.priririo.common.PriririoApplication;
import de.priririo.common.ormlite.OrmLiteGDActivity;
import de.priririo.common.util.GalleryImageDownloader;
import de.priririo.common.util.TextAndProgressBarUtils;
import de.priririo.common.util.Utils;
import de.priririo.common.widget.KeyValueIntentItem;
import de.priririo.common.widget.KeyValueIntentListAdapter;
import de.priririo.rimondo.model.Animal;
import de.priririo.rimondo.util.CustomMultiPartEntity;
import de.priririo.rimondo.util.HttpConnector;

import greendroid.graphics.drawable.ActionBarDrawable;
import greendroid.widget.ActionBarItem;
import greendroid.widget.ActionBarItem.Type;
import greendroid.widget.LoaderActionBarItem;

import java.io.File;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class AnimalDetailsActivity extends OrmLiteGDActivity<DatabaseHelper> {

	/**
	 * One downloader shared by both gallery adapters, so image and video thumbnails go through the
	 * same instance.
	 */
	private final GalleryImageDownloader imageDownloader = new GalleryImageDownloader(
			"preview", "url");

	/**
	 * Options menu item ids. They only need to be distinct within this menu, because
	 * onOptionsItemSelected switches on them.
	 */
	private static final int CONTEXT_MENU_HOME = 0;
	private static final int CONTEXT_MENU_REFRESH = 1;
	private static final int CONTEXT_MENU_SEARCH = 2;
	private static final int CONTEXT_MENU_FAVORITE = 3;

	/**
	 * Stays -1 until read from the extras. It is used as the database key, as the server fetch
	 * parameter and as the horseID in uploads.
	 */
	private int animalId = -1;

	private Animal animal = null;

	/**
	 * Set only when a fetch fails while no animal is cached. changeContent then shows the
	 * network-problem text instead of a plain progress view.
	 */
	private boolean networkError = false;

	/**
	 * -1 means the count is not known yet, and the adapters then show only the upload tile. For
	 * example, a count of 3 gives getCount() == 4.
	 */
	private int animalImageCount = -1;
	private int animalVideoCount = -1;

	private ImageView imageview;
	private TextView nametextview;
	private TextView typetextview;
	private TextView racetextview;

	private ActionBarItem favoriteItem;
	/**
	 * The star icon is switched between these two whenever isFavorite changes. The non-favorite
	 * drawable is the item's stock icon, captured before any swap.
	 */
	private Drawable favoriteDrawable;
	private Drawable nonFavoriteDrawable;
	/**
	 * Its loading spinner is cleared either by a failed FetchAnimalTask or at the end of
	 * FetchAnimalImageTask.
	 */
	private LoaderActionBarItem refreshItem = null;

	private LinearLayout contentview;
	private SegmentedRadioGroup radiogroup;
	/**
	 * The list and both galleries are inflated once in onCreate and then swapped in and out of
	 * contentview, so their listeners and adapters persist between tab changes.
	 */
	private ListView listview = null;
	private Gallery imageGallery = null;
	private Gallery videoGallery = null;
	private View textandprogressbar = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarContentView(R.layout.animal_details);
		setTitle(R.string.animal_details_activity_title);

		refreshItem = (LoaderActionBarItem) addActionBarItem(Type.Refresh,
				R.id.action_bar_refresh);
		favoriteItem = addActionBarItem(Type.Star,
				R.id.action_bar_favorite);
		addActionBarItem(Type.Search, R.id.action_bar_search);

		// Read before any setDrawable call so the original star can be restored later.
		nonFavoriteDrawable = favoriteItem.getDrawable();
		favoriteDrawable = new ActionBarDrawable(this,
				R.drawable.gd_action_bar_star, getResources().getColor(
						R.color.favorites_color), Color.BLACK);

		contentview = (LinearLayout) findViewById(R.id.animal_details_content);
		imageview = (ImageView) findViewById(R.id.animal_image);
		nametextview = (TextView) findViewById(R.id.animal_name);
		// Cleared so the header stays blank until extras, the database or the network supply
		// values.
		nametextview.setText("");
		racetextview = (TextView) findViewById(R.id.animal_race);
		racetextview.setText("");
		typetextview = (TextView) findViewById(R.id.animal_type);
		typetextview.setText("");

		animalId = -1;
		final Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// Bundle.getInt yields 0 when the key is absent, so a missing id becomes 0 here rather
			// than -1.
			animalId = bundle.getInt("animalId");
			// The name and race passed by the caller are shown immediately, before the database or
			// network result arrives.
			if (bundle.containsKey("animalName")) {
				nametextview.setText(bundle.getString("animalName"));
			}
			if (bundle.containsKey("animalRace")) {
				racetextview.setText(bundle.getString("animalRace"));
			}
		}

		try {
			// queryForId returns null when no row exists. animal then stays null and the network
			// fetch path is taken below.
			animal = getHelper().getAnimalDao().queryForId(animalId);
			if (animal != null) {
				// The bitmap is rebuilt from the stored bytes. If decoding returns null the image
				// view keeps its layout default.
				if (animal.image == null && animal.imageBuffer != null
						&& animal.imageBuffer.length > 0) {
					animal.image = BitmapFactory.decodeByteArray(
							animal.imageBuffer, 0, animal.imageBuffer.length);
				}
				if (animal.image != null) {
					imageview.setImageBitmap(animal.image);
				}
				favoriteItem
						.setDrawable(animal.isFavorite ? favoriteDrawable
								: nonFavoriteDrawable);
			}
		} catch (SQLException e) {
			// A database failure leaves animal null, so the activity falls back to fetching from
			// the server.
			e.printStackTrace();
		}

		listview = (ListView) getLayoutInflater().inflate(
				R.layout.animal_details_list, null);
		listview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(
					AdapterView<?> parent, View view, int position,
					long id) {

				// Each row's adapter item carries its own intent, built in getDetails, so a click
				// just launches it.
				final Intent intent = ((KeyValueIntentListAdapter) parent
						.getAdapter()).getItem(position).intent;
				startActivity(intent);
			}
		});

		imageGallery = (Gallery) getLayoutInflater().inflate(
				R.layout.animal_details_gallery, null);
		imageGallery.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(
					AdapterView<?> parent, View view, int position,
					long id) {
				// Position 0 is always the upload tile (see ImageAdapter). Taps on real images do
				// nothing here.
				if (position == 0) {
					takeOrPickImage();
				}
			}
		});
		
		videoGallery = (Gallery) getLayoutInflater().inflate(
				R.layout.animal_details_gallery, null);
		videoGallery.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(
					AdapterView<?> parent, View view, int position,
					long id) {
				if (position == 0) {
					takeOrPickVideo();
				} else {
					// Only a non-empty URL stored in the tile's tag starts playback. VideoAdapter
					// clears the tag on every bind, so a recycled tile carries no URL from its
					// earlier position.
					final String videoURL = (String) view.getTag(R.id.gallery_video_tag);
					if (videoURL != null && videoURL.length() > 0) {
						Log.i("setOnItemClickListener", "videoURL: " +videoURL);
						startActivity(Utils.createVideoIntent(AnimalDetailsActivity.this, videoURL));
					}
				}
			}
		});
	
		
		
		textandprogressbar = findViewById(R.id.text_and_progressbar);
		// The text/progress overlay is bound to the list view here. changeContent later shows,
		// hides or configures it through the same list view.
		TextAndProgressBarUtils
				.initializeTextAndProgressBar(listview, textandprogressbar);

		radiogroup = (SegmentedRadioGroup) findViewById(R.id.animal_details_button);
		radiogroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group,
							int checkedId) {
						// Every tab change rebuilds the content from the currently checked id.
						changeContent(radiogroup.getCheckedRadioButtonId());
					}
				});

		// With no cached animal, the whole record is fetched and showAnimalInfo runs when it
		// arrives. With a cached one, the view is filled now, counts are refreshed, and the
		// picture is fetched only if the cache could not supply it. The cached record itself is
		// refreshed only by the refresh actions.
		if (animal == null) {
			new FetchAnimalTask().execute(animalId);
		} else {
			nametextview.setText(animal.name);
			racetextview.setText(animal.race);
			showAnimalType();
			changeContent(radiogroup.getCheckedRadioButtonId());
			
			new FetchImageVideoCountTask().execute(animalId);
			if (animal.image == null)
				new FetchAnimalImageTask().execute(animal.imageURL);			
		}
	}

	/**
	 * Consumes the three items this activity added; any other action bar item goes to the
	 * superclass.
	 */
	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
		final boolean result;

		switch (item.getItemId()) {
		case R.id.action_bar_refresh:
			refreshAnimal();
			result = true;
			break;
		case R.id.action_bar_search:
			searchAnimals();
			result = true;
			break;
		case R.id.action_bar_favorite:
			toggleFavorite();
			result = true;
			break;
		default:
			result = super.onHandleActionBarItemClick(item, position);
			break;
		}

		return result;
	}
	
	/**
	 * Each successful result becomes an HttpMultipartPost. A file is passed only for camera
	 * photos, which were written to the temp file through EXTRA_OUTPUT, while the other sources
	 * pass just a Uri that getFilePath resolves. isImage selects the image or video request.
	 * Non-OK results are ignored. The camera branches defer their work by 500 ms through a Handler
	 * on the UI thread.
	 */
	@Override    
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PICK_IMAGE_REQUEST && resultCode == Activity.RESULT_OK) {
			final Uri selectedImageUri = data.getData();
			new HttpMultipartPost(null, selectedImageUri, true).execute();
		} else if (requestCode == TAKE_PICTURE_REQUEST && resultCode == Activity.RESULT_OK) {
			final File temporaryImageFile = getTemporaryImageFile();
			// Existence is meaningful because takePicture deletes any old temp file before
			// launching the camera. A missing file means no photo was saved, so a toast is shown
			// instead of uploading.
			if (temporaryImageFile.exists()) {
				new Handler().postDelayed(
					new Runnable() {
						@Override
						public void run() {
							new HttpMultipartPost(temporaryImageFile, Uri.fromFile(temporaryImageFile), true).execute();
						}
					}, 500);
			} else {
				new Handler().postDelayed(
					new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), "Problem occured!", Toast.LENGTH_LONG).show();
						}
					}, 500);
			}
		} else if (requestCode == PICK_VIDEO_REQUEST && resultCode == Activity.RESULT_OK) {
			final Uri selectedImageUri = data.getData();
			new HttpMultipartPost(null, selectedImageUri, false).execute();
		} else if (requestCode == TAKE_VIDEO_REQUEST 
				&& resultCode == Activity.RESULT_OK) {
			final Uri selectedImageUri = data.getData();
			new Handler().postDelayed(
    			new Runnable() {
    				@Override
	    			public void run() {
    					new HttpMultipartPost(null, selectedImageUri, false).execute();
	    			}
    			},
			500);
		}
	}


	/**
	 * Request codes that tell the four media sources apart in onActivityResult. They must stay
	 * distinct.
	 */
	public static final int PICK_IMAGE_REQUEST = 1;
	public static final int TAKE_PICTURE_REQUEST = 2;
	
	public static final int PICK_VIDEO_REQUEST = 3;
	public static final int TAKE_VIDEO_REQUEST = 4;
	
	/**
	 * The order of the items array matters: index 0 is the camera choice and anything else opens
	 * the picker.
	 */
	private void takeOrPickImage() {
		final CharSequence[] items = { 
				getString(R.string.animal_upload_image_dialog_take_picture), 
				getString(R.string.animal_upload_image_dialog_pick_image) };

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.animal_upload_image_dialog_title);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (item == 0) { //Take Picture
					takePicture();
				} else { //pickImage
					pickImage(getString(R.string.animal_upload_image_dialog_pick_image));
				}
			}
		});
		final AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void takeOrPickVideo() {
		final CharSequence[] items = { 
				getString(R.string.animal_upload_video_dialog_take_picture), 
				getString(R.string.animal_upload_video_dialog_pick_image) };

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.animal_upload_image_dialog_title);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (item == 0) { //Take Video
					takeVideo();
				} else { //pickVideo
					pickVideo(getString(R.string.animal_upload_video_dialog_pick_image));
				}
			}
		});
		final AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Both temp paths come from Utils and differ only in their suffix.
	 */
	private File getTemporaryImageFile() {
		return Utils.getTemporaryImageFile(this, "_temp.jpg");
	}
	private File getTemporaryVideoFile() {
		return Utils.getTemporaryImageFile(this, "_temp.mp4");
	}

	private void pickImage(String chooserTitle) {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(intent, chooserTitle),
				PICK_IMAGE_REQUEST);
	}
	
	/**
	 * The previous temp file is removed first, so the exists() check in onActivityResult reflects
	 * this capture and not a leftover.
	 */
	private void takePicture() {
		final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		final File temporaryImageFile = getTemporaryImageFile();
		if (temporaryImageFile.exists()) {
			temporaryImageFile.delete();
		}
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(temporaryImageFile));
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
		
		startActivityForResult(intent, TAKE_PICTURE_REQUEST);
	}
	
	/**
	 * The picker result arrives as PICK_VIDEO_REQUEST, and its Uri is later resolved to a path by
	 * getFilePath.
	 */
	private void pickVideo(String chooserTitle) {
		Intent intent = new Intent();
		intent.setType("video/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(intent, chooserTitle),
				PICK_VIDEO_REQUEST);
	}
	
	/**
	 * No output file is given here, so the captured video's Uri comes back in the result intent's
	 * data.
	 */
	private void takeVideo() {
		final Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
		intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 60 * 1000);
		
		startActivityForResult(intent, TAKE_VIDEO_REQUEST);
	}
	
	/**
	 * With CLEAR_TOP, an existing search activity in the task has the activities above it,
	 * including this one, cleared when it is reached.
	 */
	private void searchAnimals() {
		final Intent i = Utils.createAnimalSearchIntent(this);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

	/**
	 * Fetches the record again. FetchAnimalTask keeps the local favorite flag when it overwrites
	 * the stored row.
	 */
	public void refreshAnimal() {
		new FetchAnimalTask().execute(animalId);
	}

	public void onTextAndProgressBarClick(View view) {
	}

	/**
	 * The overlay is hidden first. The view is swapped in only when it isn't already the first
	 * child, which avoids removing and re-adding the same view. The size is set after addView
	 * because a view inflated with a null root gets its LayoutParams only when it is added.
	 */
	private void changeContentView(View view) {
		TextAndProgressBarUtils.hideTextAndProgressBar(listview);
		if (!view.equals(contentview.getChildAt(0))) {
			contentview.removeAllViews();
			contentview.addView(view);
			view.getLayoutParams().width = LayoutParams.FILL_PARENT;
			view.getLayoutParams().height = LayoutParams.FILL_PARENT;
		}
	}

	/**
	 * Without an animal, only the overlay is shown, with the network text when the last fetch
	 * failed. The gallery tabs also show the spinner while their count is still negative (-1,
	 * unknown). Every other id is treated as a detail list built by getDetails.
	 */
	private void changeContent(int id) {
		if (animal == null) {
			if (networkError) {
				TextAndProgressBarUtils.configureTextAndProgressBar(listview,
						getString(R.string.network_problem), false, false);
			}
			TextAndProgressBarUtils.showTextAndProgressBar(listview);
		} else if (id == R.id.animal_images) {
			changeContentView(imageGallery);
			if (animalImageCount != 0 && animalImageCount < 0)
			{
				TextAndProgressBarUtils.configureTextAndProgressBar(listview,
					null, false, true);
				TextAndProgressBarUtils.showTextAndProgressBar(listview);
			}
		} else if (id == R.id.animal_videos) {
			changeContentView(videoGallery);
			if (animalVideoCount != 0 && animalVideoCount < 0)
			{
				TextAndProgressBarUtils.configureTextAndProgressBar(listview,
						null, false, true);
					TextAndProgressBarUtils.showTextAndProgressBar(listview);
			}
		} else {
			changeContentView(listview);
			listview.setAdapter(new KeyValueIntentListAdapter(this,
					getDetails(id)));
		}
	}

	/**
	 * Owner, breeder and rider each produce the same eight rows from their own fields, and any
	 * other id produces the animal's own data. The name row links to the person screen and the
	 * street row to a map of "street, city, country". Zipcode, city and country rows carry no
	 * intent.
	 */
	public List<KeyValueIntentItem> getDetails(int id) {
		final List<KeyValueIntentItem> result = new Vector<KeyValueIntentItem>();

		if (id == R.id.animal_owner) {
			result.add(new KeyValueIntentItem(getString(R.string.person_name),
					animal.ownerFirstName + " " + animal.ownerName, Utils
							.createPersonIntent(this, animal.ownerId,
									animal.ownerFirstName + " "
											+ animal.ownerName)));
			result.add(new KeyValueIntentItem(
					getString(R.string.person_street), animal.ownerStreet, Utils
							.createMapIntent(animal.ownerStreet + ", "
									+ animal.ownerCity + ", "
									+ animal.ownerCountry)));
			result.add(new KeyValueIntentItem(
					getString(R.string.person_zipcode), animal.ownerZipcode,
					null));
			result.add(new KeyValueIntentItem(getString(R.string.person_city),
					animal.ownerCity, null));
			result.add(new KeyValueIntentItem(
					getString(R.string.person_country), animal.ownerCountry,
					null));
			result.add(new KeyValueIntentItem(getString(R.string.person_phone),
					animal.ownerPhone, Utils.createPhoneIntent(animal.ownerPhone)));
			result.add(new KeyValueIntentItem(
					getString(R.string.person_website), animal.ownerWebsite, 
					Utils.createWebIntent(animal.ownerWebsite)));
			result.add(new KeyValueIntentItem(getString(R.string.person_email),
					animal.ownerEmail, Utils.createEmailIntent(animal.ownerEmail)));
		} else if (id == R.id.animal_breeder) {
			result.add(new KeyValueIntentItem(getString(R.string.person_name),
					animal.breederFirstName + " " + animal.breederName, Utils
							.createPersonIntent(this, animal.breederId,
									animal.breederFirstName + " "
											+ animal.breederName)));
			result.add(new KeyValueIntentItem(
					getString(R.string.person_street), animal.breederStreet, Utils
							.createMapIntent(animal.breederStreet + ", "
									+ animal.breederCity + ", "
									+ animal.breederCountry)));
			result.add(new KeyValueIntentItem(
					getString(R.string.person_zipcode), animal.breederZipcode,
					null));
			result.add(new KeyValueIntentItem(getString(R.string.person_city),
					animal.breederCity, null));
			result.add(new KeyValueIntentItem(
					getString(R.string.person_country), animal.breederCountry,
					null));
			result.add(new KeyValueIntentItem(getString(R.string.person_phone),
					animal.breederPhone, Utils.createPhoneIntent(animal.breederPhone)));
			result.add(new KeyValueIntentItem(
					getString(R.string.person_website), animal.breederWebsite, 
					Utils.createWebIntent(animal.breederWebsite)));
			result.add(new KeyValueIntentItem(getString(R.string.person_email),
					animal.breederEmail, Utils.createEmailIntent(animal.breederEmail)));
		} else if (id == R.id.animal_rider) {
			result.add(new KeyValueIntentItem(getString(R.string.person_name),
					animal.riderFirstName + " " + animal.riderName, Utils
							.createPersonIntent(this, animal.riderId,
									animal.riderFirstName + " "
											+ animal.riderName)));
			result.add(new KeyValueIntentItem(
					getString(R.string.person_street), animal.riderStreet, Utils
							.createMapIntent(animal.riderStreet + ", "
									+ animal.riderCity + ", "
									+ animal.riderCountry)));
			result.add(new KeyValueIntentItem(
					getString(R.string.person_zipcode), animal.riderZipcode,
					null));
			result.add(new KeyValueIntentItem(getString(R.string.person_city),
					animal.riderCity, null));
			result.add(new KeyValueIntentItem(
					getString(R.string.person_country), animal.riderCountry,
					null));
			result.add(new KeyValueIntentItem(getString(R.string.person_phone),
					animal.riderPhone, Utils.createPhoneIntent(animal.riderPhone)));
			result.add(new KeyValueIntentItem(
					getString(R.string.person_website), animal.riderWebsite, 
					Utils.createWebIntent(animal.riderWebsite)));
			result.add(new KeyValueIntentItem(getString(R.string.person_email),
					animal.riderEmail, Utils.createEmailIntent(animal.riderEmail)));
		} else {
			result.add(new KeyValueIntentItem(
					getString(R.string.animal_livenumber), animal.livenumber,
					null));
			result.add(new KeyValueIntentItem(
					getString(R.string.animal_sport_name), animal.sportName,
					null));
			// The sex code "1" maps to male and "2" to female; any other value is shown as
			// neutral.
			String sexString = getString(R.string.animal_neutral);
			if (animal.sex.equals("1")) {
				sexString = getString(R.string.animal_male);
			} else if (animal.sex.equals("2")) {
				sexString = getString(R.string.animal_female);
			}
			result.add(new KeyValueIntentItem(getString(R.string.animal_sex),
					sexString, null));

			// The stored date is reparsed from day.month.year digits into a day, full month name
			// and year form, using SimpleDateFormat patterns.
			result.add(new KeyValueIntentItem(
					getString(R.string.animal_dayOfBirth), Utils
							.parseAndFormatDate(animal.dayOfBirth,
									"dd.MM.yyyy", "dd. MMMMM yyyy"), null));
			result.add(new KeyValueIntentItem(getString(R.string.animal_height),
					animal.height, null));
			result.add(new KeyValueIntentItem(getString(R.string.animal_color),
					animal.color, null));
			result.add(new KeyValueIntentItem(
					getString(R.string.animal_placeOfBirth),
					animal.placeOfBirth, null));
			result.add(new KeyValueIntentItem(
					getString(R.string.animal_placeOfResidence),
					animal.placeOfResidence, null));
			result.add(new KeyValueIntentItem(
					getString(R.string.animal_association), animal.association,
					null));
			result.add(new KeyValueIntentItem(
					getString(R.string.animal_sport_type), animal.sportType,
					null));
			
			// A parent row gets a link only for a positive id; otherwise only the name is shown. i
			// is reset in between so the mother's intent can't end up on the father row.
			Intent i = null;
			if (animal.motherId > 0) {
				i =Utils.createAnimalIntent(this, animal.motherId, animal.motherName,
						null, null);
			}
			result.add(new KeyValueIntentItem(
					getString(R.string.animal_mother), animal.motherName, i));
			i = null;
			if (animal.fatherId > 0) {
				i =Utils.createAnimalIntent(this, animal.fatherId, animal.fatherName,
						null, null);
			}
			result.add(new KeyValueIntentItem(
					getString(R.string.animal_father), animal.fatherName, i));

		}

		return result;
	}

	/**
	 * Type code 1 is a horse, 2 is a pony, and any other value is shown as unknown.
	 */
	private void showAnimalType() {
		if (animal != null) {
			final int typeRessourceId;
			switch (animal.type) {
			case 1:
				typeRessourceId = R.string.animal_type_horse;
				break;
			case 2:
				typeRessourceId = R.string.animal_type_pony;
				break;
			default:
				typeRessourceId = R.string.animal_type_unknown;
				break;
			}
			typetextview.setText(typeRessourceId);
		}
	}

	/**
	 * Runs after every fetch attempt. Both gallery adapters are recreated so getCount reads the
	 * new counts, and changeContent replaces the overlay with the checked tab's content.
	 */
	public void showAnimalInfo() {
		if (animal != null) {
			nametextview.setText(animal.name);
			racetextview.setText(animal.race);
			showAnimalType();
			if (animal.image != null) {
				imageview.setImageBitmap(animal.image);
			}
			favoriteItem
					.setDrawable(animal.isFavorite ? favoriteDrawable
							: nonFavoriteDrawable);
		}
		imageGallery.setAdapter(new ImageAdapter());
		videoGallery.setAdapter(new VideoAdapter());
		changeContent(radiogroup.getCheckedRadioButtonId());
	}

	/**
	 * Does nothing until an animal is loaded. The flag is flipped, the icon updated and the row
	 * saved. onPrepareOptionsMenu reads the same flag for the menu title.
	 */
	public void toggleFavorite() {
		if (animal != null) {
			animal.isFavorite = !animal.isFavorite;
			favoriteItem
					.setDrawable(animal.isFavorite ? favoriteDrawable
							: nonFavoriteDrawable);
			try {
				getHelper().getAnimalDao().update(animal);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, CONTEXT_MENU_HOME, Menu.NONE,
				R.string.home_context_menu);
		menu.add(Menu.NONE, CONTEXT_MENU_REFRESH, Menu.NONE,
				R.string.refresh_context_menu);
		menu.add(Menu.NONE, CONTEXT_MENU_SEARCH, Menu.NONE,
				R.string.search_context_menu);
		menu.add(Menu.NONE, CONTEXT_MENU_FAVORITE, Menu.NONE,
				R.string.add_favorite_context_menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Runs each time the menu opens, so the favorite entry's title always matches the current
	 * flag.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (animal != null) {
			menu.findItem(CONTEXT_MENU_FAVORITE).setTitle(
					(animal.isFavorite ? R.string.remove_favorite_context_menu
							: R.string.add_favorite_context_menu));
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		Intent i;

		switch (item.getItemId()) {

		case CONTEXT_MENU_HOME:
			i = Utils.createHomeIntent(this);
			startActivity(i);
			break;
		case CONTEXT_MENU_REFRESH:
			// The menu path turns the spinner on explicitly. It is switched off again by
			// FetchAnimalTask on failure or by FetchAnimalImageTask after the image step.
			refreshItem.setLoading(true);
			refreshAnimal();
			break;
		case CONTEXT_MENU_SEARCH:
			searchAnimals();
			break;
		case CONTEXT_MENU_FAVORITE:
			toggleFavorite();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	/**
	 * Loads the record off the UI thread and saves it on the UI thread. A new row is created when
	 * nothing was cached; otherwise the row is updated with the fetched data but the local
	 * isFavorite flag. Counts are copied from the result, and the image fetch is chained so its
	 * completion clears the refresh spinner.
	 */
	private class FetchAnimalTask extends AsyncTask<Integer, Void, Animal> {

		@Override
		protected void onPreExecute() {
			// Cleared before each attempt so a later success is not shown as a network problem.
			networkError = false;
		}

		@Override
		protected Animal doInBackground(Integer... params) {
			return ((HttpConnector) ((PriririoApplication) getApplication())
					.getHttpConnector()).fetchAnimal(
					AnimalDetailsActivity.this, params[0]);
		}

		@Override
		protected void onPostExecute(Animal result) {
			if (result != null) {
				try {
					if (animal == null) {
						getHelper().getAnimalDao().create(result);
					} else {
						result.isFavorite = animal.isFavorite;
						getHelper().getAnimalDao().update(result);
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
				animal = result;
				animalImageCount = animal.imageCount;
				animalVideoCount = animal.videoCount;
				new FetchAnimalImageTask().execute(animal.imageURL);
			} else {
				if (animal == null) {
					// A failed refresh of an already cached animal keeps showing the cached data
					// without the error text.
					networkError = true;
				}
				refreshItem.setLoading(false);
			}
			showAnimalInfo();
			super.onPostExecute(result);
		}
	}

	private class FetchAnimalImageTask extends AsyncTask<String, Void, byte[]> {

		@Override
		protected byte[] doInBackground(String... params) {
			return HttpConnector.fetchByteArray(params[0]);
		}

		@Override
		protected void onPostExecute(byte[] result) {
			// A null download leaves the current picture in place, and the animal check skips the
			// update when nothing is loaded.
			if (result != null && animal != null) {
				animal.imageBuffer = result;
				animal.image = BitmapFactory.decodeByteArray(
						animal.imageBuffer, 0, animal.imageBuffer.length);
				try {
					// The bytes are saved so a later onCreate can decode the picture from the
					// database without a network call.
					getHelper().getAnimalDao().update(animal);
				} catch (SQLException e) {
					e.printStackTrace();
				}
				if (animal.image != null) {
					imageview.setImageBitmap(animal.image);
				}
			}
			refreshItem.setLoading(false);
			super.onPostExecute(result);
		}

	}
	
	/**
	 * The pair holds the image count first and the video count second. Both galleries get fresh
	 * adapters so they grow to count + 1 tiles.
	 */
	private class FetchImageVideoCountTask extends AsyncTask<Integer, Void, Pair<Integer, Integer> > {
		@Override
		protected Pair<Integer, Integer>  doInBackground(Integer... params) {
			return ((PriririoApplication) getApplication())
					.getHttpConnector().fetchAnimalImageAndVideoCounts(
					AnimalDetailsActivity.this, params[0]);
		}
		
		@Override
		protected void onPostExecute(Pair<Integer, Integer> result) {
			animalImageCount = result.first.intValue();
			animalVideoCount = result.second.intValue();
			imageGallery.setAdapter(new ImageAdapter());
			videoGallery.setAdapter(new VideoAdapter());
			super.onPostExecute(result);
		}
		
	}

	/**
	 * Tile 0 is the upload button. Tile p from 1 upward shows server image p - 1; for example,
	 * with 3 images, positions 1 to 3 request indices 0 to 2.
	 */
	public class ImageAdapter extends BaseAdapter {
		int mGalleryItemBackground;

		public ImageAdapter() {
			// The background comes from attribute index 0 of the styleable; the TypedArray must be
			// recycled after reading it.
			final TypedArray typedArray = obtainStyledAttributes(com.sybevo.android.greendroid.R.styleable.PriririoGallery);
			mGalleryItemBackground = typedArray.getResourceId(0, 0);
			typedArray.recycle();
		}

		@Override
		public int getCount() {
			// First image is the upload item
			return (animalImageCount == -1) ? 1 : animalImageCount + 1;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ImageView v;
			// The background is set only on fresh inflation, because a recycled convertView
			// already has it.
			if (convertView == null) {
				v = (ImageView) getLayoutInflater().inflate(R.layout.gallery_item, null);
				v.setBackgroundResource(mGalleryItemBackground);
			} else {
				v = (ImageView) convertView;
			}

			if (position == 0) {
				v.setImageResource(R.drawable.image_upload);
			} else {
				// The placeholder is set first so a recycled tile does not show its previous image
				// while the download runs.
				v.setImageResource(R.drawable.image_downloading);

				final String url = ((PriririoApplication) getApplication())
						.getHttpConnector().createFetchAnimalImageURL(
								AnimalDetailsActivity.this, animal.id,
								position - 1);
				Log.i("url", "content: " + url);
				imageDownloader.download(url, v);
			}

			return v;
		}
	}
	
	/**
	 * Same tile layout as ImageAdapter: position 0 is the upload tile and position p maps to video
	 * index p - 1.
	 */
	public class VideoAdapter extends BaseAdapter {
		int mGalleryItemBackground;

		public VideoAdapter() {
			final TypedArray typedArray = obtainStyledAttributes(com.sybevo.android.greendroid.R.styleable.PriririoGallery);
			mGalleryItemBackground = typedArray.getResourceId(0, 0);
			typedArray.recycle();
		}

		@Override
		public int getCount() {
			// First item is the upload item
			return (animalVideoCount == -1) ? 1 : animalVideoCount + 1;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ImageView v;
			if (convertView == null) {
				v = (ImageView) getLayoutInflater().inflate(R.layout.gallery_item, null);
				v.setBackgroundResource(mGalleryItemBackground);
			} else {
				v = (ImageView) convertView;
			}

			if (position == 0) { //First item is always the "take video" item
				v.setImageResource(R.drawable.video_upload);
			} else {
				v.setImageResource(R.drawable.image_downloading);
				v.setTag(R.id.gallery_video_tag, null);

				final String url = ((PriririoApplication) getApplication())
						.getHttpConnector().createFetchAnimalVideoURL(
								AnimalDetailsActivity.this, animal.id,
								position - 1);
				Log.i("url", "content: " + url);
				imageDownloader.download(url, v);
			}

			return v;
		}
	}
	
	/**
	 * Uploads one file as a multipart POST while a non-cancelable horizontal progress dialog shows
	 * the percentage. doInBackground returns true after a response is read, false when no account
	 * is stored, and null after an exception. onPostExecute treats anything but TRUE as a network
	 * problem.
	 */
	private class HttpMultipartPost extends AsyncTask<HttpResponse, Integer, Boolean> {
        ProgressDialog pd;
        protected File file;
        protected Uri fileUri;
        protected boolean isImage;
        long totalSize;
        
        public HttpMultipartPost(File file, Uri fileUri, boolean isImage) {
        	this.file = file;
        	this.fileUri = fileUri;
        	this.isImage = isImage;
        }

        @Override
        protected void onPreExecute() {
            pd = new ProgressDialog(AnimalDetailsActivity.this);
            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pd.setMessage(getString(R.string.animal_upload_image_dialog_uploading_title));
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Boolean doInBackground(HttpResponse... urls) {
    		// The formatted current time is sent as the fnHash parameter, with underscores between
    		// its day, month name, year and 12-hour time fields.
    		DateFormat formatter = new SimpleDateFormat("dd_MMMM_yyyy_hh_mm_ss");
    	    Date currentDate = new Date();
    	    String currentDateString = formatter.format(currentDate); 

    	    Pair<String, String> accountDataPair = Utils.getAccountData(AnimalDetailsActivity.this);
    	    // Without stored account data, no request is made and the task reports failure.
    	    if (accountDataPair == null) return false;
    	    
        	// The email is URL-encoded before it is placed in the query string.
        	final String username = Uri.encode(accountDataPair.first);
        	final String password = accountDataPair.second;
        	
    		final HttpClient httpClient = new DefaultHttpClient();
    		final HttpContext localContext = new BasicHttpContext();
    		String apiUrlString = "http://www.horses.example/iphone/iphone_v2.0.php";
    		final String apikey = "YOUR_API_KEY";
    		
    		final String urlString;
    		// The two URLs differ only in requesttype (14 for images, 17 for videos); horseID
    		// comes from animalId.
    		if (isImage) {
    			urlString = apiUrlString + "?apikey=" + apikey  + 
    				"&requesttype=14&" +
    				"horseID=" + animalId + "&" +
    				"user_email=" + username + "&" +
    				"user_pass=" + password + "&" +
    				"fnHash=" + currentDateString;
    		} else {
    			urlString = apiUrlString + "?apikey=" + apikey  + 
    				"&requesttype=17&" +
    				"horseID=" + animalId + "&" +
    				"user_email=" + username + "&" +
    				"user_pass=" + password + "&" +
    				"fnHash=" + currentDateString;
    		}
    		Log.i("UPLOAD_HORSE_ID", "animalId: " +animalId);
    		
        	HttpPost httpPost = new HttpPost(urlString);
	    	
	        try {

	            CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(new CustomMultiPartEntity.ProgressListener() {
	                @Override
	                public void transferred(long num) {
	                    // The percentage is the bytes sent divided by the total; for example,
	                    // 250000 of 1000000 bytes gives 25.
	                    publishProgress((int) ((num / (float) totalSize) * 100));
	                }
	            });

	            multipartContent.addPart("filename", new StringBody("unknown"));
	            // The path comes from the camera file or the resolved Uri (see getFilePath). An
	            // exception here ends in the null result.
	            multipartContent.addPart("datei", new FileBody(new File(getFilePath(file, fileUri))));
	            
	            // The total must be known before execute starts, because the progress listener
	            // divides by it.
	            totalSize = multipartContent.getContentLength();
	            httpPost.setEntity(multipartContent);
	            
	            final HttpResponse response = httpClient.execute(httpPost, localContext);
	            // The response body is read fully, but its content is not inspected.
	            EntityUtils.toString(response.getEntity());
	            return true;
	        } catch (Exception e) {
	            System.out.println(e);
	        } finally {
	            // Runs on every path, so the single-use client's connections are closed after
	            // success and failure alike.
	            httpClient.getConnectionManager().shutdown();
	        }
	        return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Runs on the UI thread with the value passed to publishProgress.
            pd.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The progress dialog is closed before the result alert is shown.
            pd.dismiss();
            if (!Boolean.TRUE.equals(result))
	            Utils.showAlertDialog(AnimalDetailsActivity.this, null, getString(R.string.network_problem));
            else if (isImage)
	            Utils.showAlertDialog(AnimalDetailsActivity.this, null, getString(R.string.animal_upload_image_dialog_uploading_successful));
            else 
            	Utils.showAlertDialog(AnimalDetailsActivity.this, null, getString(R.string.animal_upload_video_dialog_uploading_successful));
        }

    }
	
	/**
	 * Base for uploads that report progress to a ProgressBar. publishProgressFromNonUIThread
	 * exposes the protected publishProgress to code holding the task, such as the connector that
	 * receives it in uploadFile. Subclasses must set progressbar before any progress arrives.
	 */
	public abstract class UploadTask extends AsyncTask<Void, Integer, Boolean> {
		protected File file;
        protected Uri fileUri;
        protected ProgressBar progressbar;

		public UploadTask(File file, Uri fileUri) {
			this.file = file;
			this.fileUri = fileUri;
		}

		public void publishProgressFromNonUIThread(Integer... values) {
			this.publishProgress(values);
		}

		@Override
	    public void onProgressUpdate(Integer... values) {
	        progressbar.setProgress(values[0]);
	    }
	}
	
	/**
	 * A camera file gives its absolute path. Otherwise the MediaStore DATA column is tried,
	 * falling back to the Uri's own path when the query finds nothing, for example for a file Uri.
	 */
	private String getFilePath(File file, Uri fileUri) {
		final String filePath;
		if (file != null) {
			filePath = file.getAbsolutePath();
		} else {
			String uriPath = fileUri.getPath();
			String mediaStorePath = getPath(fileUri);
			filePath = (mediaStorePath != null ? mediaStorePath
					: uriPath);
		}
		
		return filePath;
	}
	
	/**
	 * Shows a preview dialog with a 0-100 progress bar. Both the cancel button and a dialog cancel
	 * call cancel(true) on the task.
	 */
	private class UploadImageTask extends UploadTask {
		private Dialog dialog;
		private ImageView imageview;
		
		public UploadImageTask(File file, Uri fileUri) {
			super(file, fileUri);
		}
		
		@Override
		protected void onPreExecute() {
			dialog = new Dialog(AnimalDetailsActivity.this);
			dialog.setContentView(R.layout.upload_dialog);
			dialog.setTitle(R.string.animal_upload_image_dialog_uploading_title);

			imageview = (ImageView)dialog.findViewById(R.id.upload_image);
			imageview.setImageURI(fileUri);
			
			progressbar = (ProgressBar)dialog.findViewById(R.id.upload_progressbar);
			progressbar.setIndeterminate(false);
			progressbar.setMax(100);

			final Button button = (Button)dialog.findViewById(R.id.upload_cancel_button);
			button.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					UploadImageTask.this.cancel(true);
					dialog.dismiss();
				}
			});
			dialog.setOnCancelListener(new OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dialog) {
					UploadImageTask.this.cancel(true);
				}});
			dialog.show();
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			// The task itself is passed so the connector can report progress through
			// publishProgressFromNonUIThread.
			return ((HttpConnector) ((PriririoApplication) getApplication())
					.getHttpConnector()).uploadFile(
					AnimalDetailsActivity.this, animalId, true, this, getFilePath(file, fileUri));
		}

		@Override
		protected void onPostExecute(Boolean result) {
			dialog.dismiss();
			if (!isCancelled()) {
				Utils.showAlertDialog(AnimalDetailsActivity.this, null, getString(R.string.animal_upload_image_dialog_uploading_successful));
			}
			// A non-null file means the photo came from the camera, and the view then switches
			// back to the info tab.
			if (file != null) { //picture from camera
				radiogroup.check(R.id.animal_info);
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * Same flow as UploadImageTask, but the preview is a MINI_KIND thumbnail made from the video
	 * path and the upload flag is false.
	 */
	private class UploadVideoTask extends UploadTask {
		private Dialog dialog;
		private ImageView imageview;
		
		public UploadVideoTask(File file, Uri fileUri) {
			super(file, fileUri);
		}
		
		@Override
		protected void onPreExecute() {
			dialog = new Dialog(AnimalDetailsActivity.this);
			dialog.setContentView(R.layout.upload_dialog);
			dialog.setTitle(R.string.animal_upload_image_dialog_uploading_title);

			imageview = (ImageView)dialog.findViewById(R.id.upload_image);
			imageview.setImageBitmap(ThumbnailUtils.createVideoThumbnail(
					getFilePath(file, fileUri),
					MediaStore.Images.Thumbnails.MINI_KIND));			
			
			progressbar = (ProgressBar)dialog.findViewById(R.id.upload_progressbar);
			progressbar.setIndeterminate(false);
			progressbar.setMax(100);

			final Button button = (Button)dialog.findViewById(R.id.upload_cancel_button);
			button.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					UploadVideoTask.this.cancel(true);
					dialog.dismiss();
				}
			});
			dialog.setOnCancelListener(new OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dialog) {
					UploadVideoTask.this.cancel(true);
				}});
			dialog.show();
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			return ((HttpConnector) ((PriririoApplication) getApplication())
					.getHttpConnector()).uploadFile(
					AnimalDetailsActivity.this, animalId, false, this, getFilePath(file, fileUri));
		}

		@Override
		protected void onPostExecute(Boolean result) {
			dialog.dismiss();
			if (!isCancelled()) {
				Utils.showAlertDialog(AnimalDetailsActivity.this, null, getString(R.string.animal_upload_video_dialog_uploading_successful));
			}
			// A non-null file marks a camera capture, and the info tab is selected again.
			if (file != null) { //video from camera
				radiogroup.check(R.id.animal_info);
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * Looks up the DATA column for the Uri. It returns null when the resolver yields no cursor or
	 * an empty one, and closes the cursor when it has one. getColumnIndexOrThrow throws if the
	 * provider lacks that column.
	 */
	private String getPath(Uri uri) {
        final String[] projection = { MediaStore.Images.Media.DATA };
        final Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        String imagePath = null;
        if(cursor != null) {
            final int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            if (cursor.moveToFirst())
                imagePath = cursor.getString(column_index);
            cursor.close();
        }

        return imagePath;
	}


}
