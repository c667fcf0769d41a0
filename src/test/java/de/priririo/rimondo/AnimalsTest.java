/*
 * Exercises the animal screens against the portal fixtures: paged search, the details tabs, the
 * favourite toggle, the history and favourites lists, and the galleries with upload. Calling
 * loggedInAsAnna before a step lets screens that need an account open. Rows written to the Animal
 * table through getHelper are what the history screens read.
 */
package de.priririo.rimondo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;

import de.priririo.rimondo.model.Animal;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class AnimalsTest extends AppTest {

	/**
	 * Opens the details screen for one animal through the "animalId" extra.
	 */
	private static AnimalDetailsActivity details(int animalId) {
		return start(AnimalDetailsActivity.class, new Intent(app(), AnimalDetailsActivity.class).putExtra("animalId", animalId));
	}

	private static void tab(Activity activity, int id) {
		((RadioGroup) activity.findViewById(R.id.animal_details_button)).check(id);
		// Checking the radio button selects the tab, and idle() follows so the assertions see that
		// tab's content.
		idle();
	}

	/** The list or gallery the selected tab shows. */
	@SuppressWarnings("unchecked")
	private static <T> T content(Activity activity) {
		// The unchecked cast lets the caller take the child as a ListView or a Gallery; the wrong
		// type fails with a ClassCastException at the caller.
		return (T) ((LinearLayout) activity.findViewById(R.id.animal_details_content)).getChildAt(0);
	}

	@Test
	public void searchPagesThePortalAndOpensAfterLogin() {
		AnimalSearchActivity search = start(AnimalSearchActivity.class);
		type(search, R.id.search_text, "star");
		((EditText) search.findViewById(R.id.search_text)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		idle();
		ListView list = search.findViewById(R.id.list);
		// The adapter counts one row more than there are animals, so subtracting it leaves 25
		// matches for "star", and the status row offers more.
		assertEquals(25, list.getAdapter().getCount() - 1);
		assertEquals("Starlight", text(row(list, 0), R.id.animal_name));
		assertEquals(app().getString(R.string.search_more), text(statusRow(list), R.id.text_and_progressbar_text));
		statusRow(list).performClick();
		type(search, R.id.search_text, "hope");
		((EditText) search.findViewById(R.id.search_text)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		idle();
		// After the status row is tapped and "hope" is searched, 27 animals are listed and the
		// status row says no more are coming.
		assertEquals(27, list.getAdapter().getCount() - 1);
		assertEquals(app().getString(R.string.search_nomore), text(statusRow(list), R.id.text_and_progressbar_text));

		// Without an account a row tap opens SettingsActivity; after login the same tap opens the
		// details for animal 105.
		clickRow(list, 0);
		assertEquals(SettingsActivity.class.getName(), className(nextStarted()));
		loggedInAsAnna();
		clickRow(list, 0);
		Intent horse = nextStarted();
		assertEquals(AnimalDetailsActivity.class.getName(), className(horse));
		assertEquals(105, horse.getIntExtra("animalId", 0));
	}

	@Test
	public void detailsComeFromThePortalAndAreStored() throws Exception {
		loggedInAsAnna();
		AnimalDetailsActivity horse = details(107);
		assertEquals("Star Dancer", text(horse.findViewById(android.R.id.content), R.id.animal_name));
		assertEquals(app().getString(R.string.animal_type_horse), text(horse.findViewById(android.R.id.content), R.id.animal_type));
		// The visit stores the animal, race and picture bytes included; a second visit shows the
		// name and race again.
		Animal stored = horse.getHelper().getAnimalDao().queryForId(107);
		assertEquals("Trakehner", stored.race);
		assertNotNull(stored.imageBuffer);
		AnimalDetailsActivity again = details(107);
		assertEquals("Star Dancer", text(again.findViewById(android.R.id.content), R.id.animal_name));
		assertEquals("Trakehner", text(again.findViewById(android.R.id.content), R.id.animal_race));

		ListView info = content(horse);
		assertEquals("DE 331000107", text(row(info, 0), R.id.item_value));
		// The first info row has no intent, so it is disabled; row 10 opens the mother, id 103.
		assertFalse(info.getAdapter().isEnabled(0));
		clickRow(info, 10);
		Intent mother = nextStarted();
		assertEquals(103, mother.getIntExtra("animalId", 0));

		tab(horse, R.id.animal_owner);
		ListView owner = content(horse);
		assertEquals("Greta Sommer", text(row(owner, 0), R.id.item_value));
		// In the owner tab, row 0 opens person 7 and row 7 starts ACTION_SEND.
		clickRow(owner, 0);
		assertEquals(7, nextStarted().getIntExtra("personId", 0));
		clickRow(owner, 7);
		assertEquals(Intent.ACTION_SEND, nextStarted().getAction());

		click(horse, R.id.action_bar_search);
		assertEquals(AnimalSearchActivity.class.getName(), className(nextStarted()));
		// After two visits to 107 the history holds a single row.
		assertEquals(1, start(AnimalHistoryAndFavoritesActivity.class).<ListView>findViewById(R.id.list).getCount());
	}

	@Test
	public void starTogglesTheFavouriteInTheTable() throws Exception {
		loggedInAsAnna();
		AnimalDetailsActivity horse = details(106);
		// The action bar star sets isFavorite in the stored row, and menu item 3 clears it again.
		click(horse, R.id.action_bar_favorite);
		assertTrue(horse.getHelper().getAnimalDao().queryForId(106).isFavorite);
		shadowOf(horse).clickMenuItem(3);
		assertFalse(horse.getHelper().getAnimalDao().queryForId(106).isFavorite);
	}

	@Test
	public void historyAndFavouritesListTheStoredAnimals() throws Exception {
		loggedInAsAnna();
		AnimalHistoryAndFavoritesActivity history = start(AnimalHistoryAndFavoritesActivity.class);
		assertEquals(app().getString(R.string.animal_empty_history),
				text(statusRow((ListView) history.findViewById(R.id.list)), R.id.text_and_progressbar_text));
		for (int id = 110; id < 113; id++) {
			Animal animal = new Animal();
			animal.id = id;
			animal.name = "Horse " + id;
			animal.race = "Oldenburg";
			// Of the three animals, 111 is the only favourite and 112 the only one with picture
			// bytes.
			animal.isFavorite = id == 111;
			animal.imageBuffer = id == 112 ? Files.readAllBytes(Paths.get("stubs/portal/horse.png")) : null;
			history.getHelper().getAnimalDao().create(animal);
		}
		history = start(AnimalHistoryAndFavoritesActivity.class);
		ListView list = history.findViewById(R.id.list);
		assertEquals(2, list.getCount());
		assertEquals("Horse 110", text(row(list, 0), R.id.animal_name));
		View recycled = row(list, 1);
		// Rebinding a used row to 110, which has no picture bytes, must show empty_animal_image,
		// so a recycled row never keeps an earlier picture.
		list.getAdapter().getView(0, recycled, list);
		assertEquals(R.drawable.empty_animal_image,
				shadowOf(((ImageView) recycled.findViewById(R.id.animal_image)).getDrawable()).getCreatedFromResId());

		AnimalHistoryAndFavoritesActivity favorites = start(AnimalHistoryAndFavoritesActivity.class,
				new Intent(app(), AnimalHistoryAndFavoritesActivity.class).putExtra("isFavorites", true));
		list = favorites.findViewById(R.id.list);
		assertEquals(1, list.getCount());
		clickRow(list, 0);
		// The "isFavorites" extra selects the favourites view, which holds only 111 and opens it
		// on tap.
		assertEquals(111, nextStarted().getIntExtra("animalId", 0));
	}

	@Test
	public void galleriesShowPicturesAndVideosAndUpload() throws Exception {
		loggedInAsAnna();
		AnimalDetailsActivity horse = details(101);
		tab(horse, R.id.animal_images);
		Gallery pictures = content(horse);
		assertEquals(3, pictures.getAdapter().getCount());
		ImageView picture = (ImageView) pictures.getAdapter().getView(1, null, pictures);
		idle();
		// After idle() the picture view for position 1 holds a bitmap 72 pixels high.
		assertEquals(72, ((BitmapDrawable) picture.getDrawable()).getBitmap().getHeight());

		tab(horse, R.id.animal_videos);
		Gallery videos = content(horse);
		assertEquals(2, videos.getAdapter().getCount());
		ImageView video = (ImageView) videos.getAdapter().getView(1, null, videos);
		idle();
		videos.performItemClick(video, 1, 1);
		Intent play = nextStarted();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertTrue(play.getDataString().endsWith("/img/clip.mp4"));

		tab(horse, R.id.animal_images);
		pictures.performItemClick(pictures.getAdapter().getView(0, null, pictures), 0, 0);
		// Tapping a picture opens a dialog whose second option starts a chooser.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		Intent pick = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
		// gone.png was never created, so its upload ends in the network_problem alert; a real copy
		// of the fixture then uploads with the success alert.
		shadowOf(horse).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(new File(app().getCacheDir(), "gone.png"))));
		idle();
		assertEquals(app().getString(R.string.network_problem), alertMessage());
		File file = new File(app().getCacheDir(), "new.png");
		Files.copy(Paths.get("stubs/portal/horse.png"), file.toPath());
		shadowOf(horse).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		idle();
		assertEquals(app().getString(R.string.animal_upload_image_dialog_uploading_successful), alertMessage());

		horse = details(101);
		tab(horse, R.id.animal_images);
		pictures = content(horse);
		// A fresh details screen then lists four pictures, the upload included.
		assertEquals(4, pictures.getAdapter().getCount());
	}
}
