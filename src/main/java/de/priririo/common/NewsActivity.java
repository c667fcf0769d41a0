/*
 * Shows a pull-to-refresh list of news entries, filled either from the local database or from the
 * network, with a footer row that reports status and can load further pages. On the first start,
 * or when the user pulls, taps the action bar refresh or picks the menu item, FetchNewsTask
 * fetches from offset 0, replaces every stored row and shows the whole table. A footer click
 * instead fetches from the current row count and appends. On later starts FetchNewsFromDBTask only
 * shows the cached rows. Both tasks change the adapter's list in onPostExecute, and NewsAdapter
 * turns each entry into styled text whose links open the contact and the referenced people,
 * animals or breeds.
 */
package de.priririo.common;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.markupartist.android.widget.PullToRefreshListView;

import de.priririo.common.model.News;
import de.priririo.common.ormlite.OrmLiteGDActivity;
import de.priririo.common.util.ImageDownloader;
import de.priririo.common.util.TextAndProgressBarUtils;
import de.priririo.common.util.Utils;

import greendroid.widget.ActionBarItem;
import greendroid.widget.LoaderActionBarItem;

import java.sql.SQLException;
import java.util.List;
import java.util.Vector;

public class NewsActivity<H extends AbstractDatabaseHelper> extends OrmLiteGDActivity<H> {

	/**
	 * Backs the list; both fetch tasks clear or append to its list directly, so it is created once
	 * in onCreate and never replaced.
	 */
	private NewsAdapter adapter;

	/**
	 * One downloader shared by every row; getView uses it to fill the contact picture from the
	 * entry's image URL.
	 */
	private ImageDownloader imageDownloader = new ImageDownloader();

	private PullToRefreshListView listview;

	/**
	 * Item ids for the options menu; onOptionsItemSelected switches on these, so they must stay
	 * distinct.
	 */
	private static final int CONTEXT_MENU_HOME = 0;

	private static final int CONTEXT_MENU_SETTINGS = 1;

	private static final int CONTEXT_MENU_REFRESH = 2;

	/**
	 * Set in onCreate; the menu refresh path turns its spinner on and FetchNewsTask turns it off
	 * when a fetch finishes.
	 */
	private LoaderActionBarItem refreshItem = null;

	/**
	 * Footer row under the list that TextAndProgressBarUtils fills with a status message after
	 * each load.
	 */
	private View textandprogressbar = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarContentView(R.layout.news);
		setTitle(R.string.news_activity_title);

		refreshItem = (LoaderActionBarItem) addActionBarItem(ActionBarItem.Type.Refresh, R.id.action_bar_refresh);

		listview = (PullToRefreshListView) findViewById(R.id.list);
		listview.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				refreshNews();
			}
		});
		// Inflated with the list as parent but not attached, so addFooterView can attach it with
		// the list's layout params.
		textandprogressbar = getLayoutInflater().inflate(R.layout.text_and_progressbar, listview, false);

		// The footer is added before setAdapter, which older ListView versions require; the false
		// keeps the footer row from being selectable.
		listview.addFooterView(textandprogressbar, null, false);
		TextAndProgressBarUtils.initializeTextAndProgressBar(listview, textandprogressbar);
		adapter = new NewsAdapter(new Vector<News>());
		listview.setAdapter(adapter);

		// Swaps the pull-to-refresh header's spinner drawable for the app's own animation.
		ProgressBar progressBar = (ProgressBar) listview.findViewById(R.id.pull_to_refresh_progress);
		progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progressbar_animation));
		// The first start goes straight to the network; later starts only show what the database
		// already holds until the user refreshes.
		if (Utils.isFirstStart(this)) {
			refreshNews();
		} else {
			new FetchNewsFromDBTask().execute();
		}
	}

	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
		boolean res;

		switch (item.getItemId()) {
			case R.id.action_bar_refresh:
				refreshNews();

				res = true;
				break;

			default:
				res = super.onHandleActionBarItemClick(item, position);
				break;
		}
		return res;
	}

	/**
	 * Always a full reload: true makes FetchNewsTask fetch from offset 0 and replace every stored
	 * entry.
	 */
	public void refreshNews() {
		new FetchNewsTask().execute(true);
	}

	/**
	 * Loads the next page: the footer is reconfigured and shown, then FetchNewsTask runs with
	 * false, which uses the current row count as offset and keeps the existing rows.
	 */
	public void onTextAndProgressBarClick(View view) {
		TextAndProgressBarUtils.configureTextAndProgressBar(listview, null, false, true);
		TextAndProgressBarUtils.showTextAndProgressBar(listview);
		new FetchNewsTask().execute(false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, CONTEXT_MENU_HOME, 0, R.string.home_context_menu);
		menu.add(0, CONTEXT_MENU_SETTINGS, 0, R.string.settings_context_menu);
		menu.add(0, CONTEXT_MENU_REFRESH, 0, R.string.refresh_context_menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res;
		switch (item.getItemId()) {
			case CONTEXT_MENU_HOME:
				startActivity(Utils.createHomeIntent(this));
				res = true;
				break;

			case CONTEXT_MENU_SETTINGS:
				startActivity(Utils.createSettingsIntent(this));
				// The activity is finished after opening settings, so going back does not return
				// to this list.
				finish();
				res = true;
				break;

			case CONTEXT_MENU_REFRESH:
				// Only this path turns the spinner on explicitly; FetchNewsTask's onPostExecute
				// turns it off again.
				refreshItem.setLoading(true);
				refreshNews();
				res = true;
				break;

			default:
				res = super.onOptionsItemSelected(item);
				break;
		}
		return res;
	}

	/**
	 * Reads every cached entry off the UI thread and appends them to the adapter; a SQLException
	 * yields null.
	 */
	private class FetchNewsFromDBTask extends AsyncTask<Void, Void, List<News>> {

		@Override
		protected List<News> doInBackground(Void... params) {

			List<News> news = null;
			try {
				news = getHelper().getNewsDao().queryForAll();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			return news;
		}

		@Override
		protected void onPostExecute(List<News> result) {
			if (result != null) {
				adapter.getNews().addAll(result);
				adapter.notifyDataSetChanged();
				listview.onRefreshComplete();
			}

			// Footer text is the nothing-found note when the cache is empty or could not be read,
			// the old-news note when it holds more than 10 entries (e.g. 11), and otherwise empty.
			if (result == null || result.size() == 0) {
				TextAndProgressBarUtils.configureTextAndProgressBar(listview, getString(R.string.news_nothing), false, false);
			} else if (result != null && result.size() > 10)
				TextAndProgressBarUtils.configureTextAndProgressBar(listview, getString(R.string.news_old), false, false);
			else
				TextAndProgressBarUtils.configureTextAndProgressBar(listview, "", false, false);
			super.onPostExecute(result);
		}
	}

	/**
	 * Fetches one page from the network, writes it to the database and shows the whole table; the
	 * Boolean parameter chooses a full refresh (true) or appending (false).
	 */
	private class FetchNewsTask extends AsyncTask<Boolean, Void, List<News>> {

		/**
		 * Set in doInBackground and read in onPostExecute: the number of items the network
		 * returned, and whether this run is a full refresh.
		 */
		private int resultSize = 0;
		private boolean newRefresh = false;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected List<News> doInBackground(Boolean... params) {
			List<News> news = null;
			newRefresh = params[0];

			// The offset is 0 for a refresh, otherwise the number of rows shown, e.g. 25 after one
			// page, so the request continues where the list ends.
			List<News> newsList = ((PriririoApplication) getApplication()).getHttpConnector().fetchNews(NewsActivity.this,
					newRefresh ? 0 : adapter.getNews().size());
			// A null from the connector means the fetch failed; onPostExecute then shows the
			// network-problem text.
			if (newsList == null)
				return null;

			resultSize = newsList.size();

			try {
				// A refresh first deletes every stored entry, so the table then holds only the new
				// first page; an append keeps the old rows.
				if (newRefresh)
					getHelper().getNewsDao().delete(getHelper().getNewsDao().queryForAll());
				for (int i = 0; i < newsList.size(); i++) {
					getHelper().getNewsDao().create(newsList.get(i));
				}
				// The whole table is read back, not just the new page, because onPostExecute
				// replaces the adapter's contents with it. A SQLException leaves news null, which
				// onPostExecute shows as a network problem.
				news = getHelper().getNewsDao().queryForAll();
				if (news == null)
					news = new Vector<News>();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			return news;
		}

		@Override
		protected void onPostExecute(List<News> news) {
			if (news != null) {
				adapter.getNews().clear();
				adapter.getNews().addAll(news);
				adapter.notifyDataSetChanged();
				// Fewer than 25 fetched items, e.g. 12, means no further page is offered; 25 or
				// more offers loading more.
				if (resultSize < 25)
					TextAndProgressBarUtils.configureTextAndProgressBar(listview, getString(R.string.news_nomore), false, false);
				else
					TextAndProgressBarUtils.configureTextAndProgressBar(listview, getString(R.string.news_more), true, false);
			} else {
				TextAndProgressBarUtils.configureTextAndProgressBar(listview, getString(R.string.network_problem), false, false);
			}

			// A pull-to-refresh needs onRefreshComplete to hide its header; an append only redraws
			// the rows, including the footer.
			if (newRefresh)
				listview.onRefreshComplete();
			else
				listview.invalidateViews();

			refreshItem.setLoading(false);
			super.onPostExecute(news);
		}

	}

	/**
	 * Adapter over a plain list that the tasks change directly before calling
	 * notifyDataSetChanged; row ids are simply positions.
	 */
	class NewsAdapter extends BaseAdapter {

		List<News> all;

		public NewsAdapter(List<News> all) {
			this.all = all;
		}

		public int getCount() {
			return all.size();
		}

		public News getItem(int position) {
			return all.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public List<News> getNews() {
			return all;
		}

		private SpannableStringBuilder getHtmlString(News news) {
			SpannableStringBuilder txt = new SpannableStringBuilder();

			if (news == null)
				return txt;

			// type picks both the contact's link target (2 opens an animal, every other type a
			// person) and the sentence. refIds and refNames are parallel lists split on double
			// commas, e.g. "4,,9" gives count 2 and the plural strings.
			int type = Integer.valueOf(news.type);
			Intent intent = null;
			String text = null;
			String after = null;
			String intro = null;
			String[] ids = news.refIds.split(",,");
			int count = ids.length;
			boolean underline = true;

			text = "<u>" + news.contactName + "</u><br/>";
			if (type == 2)
				intent = Utils.createAnimalIntent(NewsActivity.this, Integer.valueOf(news.contactId), null, null, null);
			else
				intent = Utils.createPersonIntent(NewsActivity.this, Integer.valueOf(news.contactId), null);

			txt.append(Utils.makeClickable(NewsActivity.this, text, intent));

			intro = "";
			after = "";

			// Types 0, 3, 7 and 8 choose singular or plural by count. Types 1, 4, 5, 6 and 10, and
			// any unknown type, clear underline, which suppresses the name list and the trailing
			// text.
			switch (type) {
				case 0:
					if (count == 1) {
						intro = getString(R.string.news_type_0);
						after = getString(R.string.news_type_0_end);
					} else {
						intro = getString(R.string.news_type_0_plural);
						after = getString(R.string.news_type_0_end_plural);
					}
					break;

				case 1:
					intro = getString(R.string.news_type_1);
					after = "";
					underline = false;
					break;

				case 2:
					intro = getString(R.string.news_type_2);
					after = getString(R.string.news_type_2_end);
					break;

				case 3:
					if (count == 1) {
						intro = getString(R.string.news_type_3);
						after = getString(R.string.news_type_3_end);
					} else {
						intro = getString(R.string.news_type_3_plural);
						after = getString(R.string.news_type_3_end_plural);
					}
					break;

				case 4:
					intro = getString(R.string.news_type_4);
					after = "";
					underline = false;
					break;

				case 5:
					intro = getString(R.string.news_type_5);
					after = "";
					underline = false;
					break;

				case 6:
					intro = getString(R.string.news_type_6);
					after = "";
					underline = false;
					break;

				case 7:
					if (count == 1) {
						intro = getString(R.string.news_type_7);
						after = getString(R.string.news_type_7_end);
					} else {
						intro = getString(R.string.news_type_7_plural);
						after = getString(R.string.news_type_7_end_plural);
					}
					break;

				case 8:
					if (count == 1) {
						intro = getString(R.string.news_type_8);
						after = getString(R.string.news_type_8_end);
					} else {
						intro = getString(R.string.news_type_8_plural);
						after = getString(R.string.news_type_8_end_plural);
					}
					break;

				case 10:
					intro = getString(R.string.news_type_10);
					after = "";
					underline = false;
					break;

				default:
					underline = false;
					break;
			}
			txt.append(Html.fromHtml(intro));
			if (underline) {
				txt.append(Html.fromHtml("<br/>"));
				String[] names = news.refNames.split(",,");
				// Each name is linked to the id at the same index: type 0 opens a person, 3 a
				// breed, the others an animal. With names "A,,B,,C" and ids "4,,9", A and B become
				// links and C is dropped.
				if (count > 0 && names.length > 0) {
					for (int i = 0; i < names.length; i++) {
						// only names that have a matching id get a link
						if (count > i) {
							text = "<u>" + names[i] + "</u><br/>";
							if (type == 0)
								txt.append(Utils.makeClickable(NewsActivity.this, text,
										Utils.createPersonIntent(NewsActivity.this, Integer.valueOf(ids[i]), null)));
							else if (type == 3)
								txt.append(Utils.makeClickable(NewsActivity.this, text,
										Utils.createBreedIntent(NewsActivity.this, Integer.valueOf(ids[i]))));
							else
								txt.append(Utils.makeClickable(NewsActivity.this, text,
										Utils.createAnimalIntent(NewsActivity.this, Integer.valueOf(ids[i]), null, null, null)));

						}
					}
				}
				if (!TextUtils.isEmpty(after)) {
					txt.append(after);
				}
			}
			return txt;
		}

		/**
		 * convertView is reused when given, so every field is set again on each call.
		 */
		public final View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null)
				view = getLayoutInflater().inflate(R.layout.news_item, null);
			final TextView news = (TextView) view.findViewById(R.id.news_text);
			final ImageView contactImage = (ImageView) view.findViewById(R.id.contact_image);
			final TextView time = (TextView) view.findViewById(R.id.news_time);

			News n = getItem(position);

			// LinkMovementMethod makes the clickable spans from getHtmlString respond to taps.
			news.setMovementMethod(LinkMovementMethod.getInstance());
			news.setText(getHtmlString(n));
			time.setText(Utils.parseAndFormatNewsDate(NewsActivity.this, "yyyy:MM:dd:HH:mm", n.timestamp));
			// The placeholder is set first, so a recycled row shows it rather than the previous
			// entry's picture until the downloader fills the image.
			contactImage.setImageResource(R.drawable.empty_contact_image);
			imageDownloader.download(n.imageURL, contactImage);
			return view;
		}
	}
}
