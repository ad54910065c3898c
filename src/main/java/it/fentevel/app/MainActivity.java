/*
 * The launcher screen. It keeps the post list (the local catalogue at once, replaced by the
 * portal's copy when a refresh succeeds) and one chat Conversation, and shows five tabs: the
 * archive, a search over it, the posts saved for offline reading, the reference chat and the
 * clinical tools. A sign-in return (it.fentevel.app.ia://authorized) opens the chat and completes
 * the account there.
 */
package it.fentevel.app;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends ClinicalScreen {
    static final String ARCHIVE = "Archivio", SEARCH = "Cerca", SAVED = "Salvati", CHAT = "Chat",
            TOOLS = "Strumenti";
    private final ReferenceBrowser.Conversation conversation = new ReferenceBrowser.Conversation();
    private final ExecutorService worker = Executors.newFixedThreadPool(2);
    private final List<Button> tabs = new ArrayList<>();
    private volatile List<Catalog> posts = new ArrayList<>();
    private LinearLayout page;
    private ReferenceBrowser browser;
    private String tab = ARCHIVE;

    @Override protected void onCreate(Bundle saved) {
        // The theme is set before super.onCreate so that it is already in place for any views
        // built from that call onward.
        setTheme(R.style.AppTheme);
        super.onCreate(saved);
        // If the bundled catalogue can't be read, posts stays the empty list from its initialiser
        // and the tabs open empty. Only the toast tells the user.
        try {
            posts = Catalog.local(this);
        } catch (Exception unreadable) {
            Toast.makeText(this, "Archivio non leggibile", Toast.LENGTH_LONG).show();
        }
        page = column();
        // A zero height with weight 1 makes the page take all the height the tab bar below it does
        // not use.
        root.addView(page, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout bar = new LinearLayout(this);
        String[] names = {ARCHIVE, SEARCH, SAVED, CHAT, TOOLS};
        int[] icons = {R.drawable.tab_archive, R.drawable.tab_search, R.drawable.tab_saved,
                R.drawable.tab_chat, R.drawable.tab_tools};
        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            // name is a fresh local on each pass, so each button's lambda opens its own tab and
            // not the last one in the loop.
            Button button = button(name, () -> show(name));
            button.setCompoundDrawablesWithIntrinsicBounds(0, icons[i], 0, 0);
            // Side padding is removed so the icon and label fit in a fifth of the width. Each
            // button gets an equal share because of the zero width and weight 1 below.
            button.setPadding(0, button.getPaddingTop(), 0, button.getPaddingBottom());
            tabs.add(button);
            bar.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        root.addView(bar);
        show(ARCHIVE);
        // The bundled list stays when the portal can't be reached.
        worker.execute(() -> {
            try {
                // The portal is fetched on a worker thread. The result is assigned on the UI
                // thread, so show() and the search filter never see posts change while they run.
                List<Catalog> fresh = Catalog.refresh(this);
                runOnUiThread(() -> {
                    posts = fresh;
                    // An open post stays; the search keeps its text and filters the fresh list.
                    if (page.getTag() instanceof Catalog) return;
                    // Setting the search field to its own text fires afterTextChanged, which
                    // filters the fresh list without losing what the user typed. The archive and
                    // saved tabs are rebuilt instead. Chat and tools are left alone so the live
                    // browser and the user's place are not torn down.
                    if (tab.equals(SEARCH)) {
                        EditText field = (EditText) page.getChildAt(0);
                        field.setText(field.getText().toString());
                        // The cursor is moved back to the end so typing continues after the
                        // existing text.
                        field.setSelection(field.length());
                    } else if (!tab.equals(CHAT) && !tab.equals(TOOLS)) show(tab);
                });
            } catch (Exception offline) {
                // The local list is kept.
            }
        });
        // Only a first creation reads the launch intent. When the activity is recreated with saved
        // state, the same sign-in return is not completed a second time.
        if (saved == null) authorized(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newest intent.
        setIntent(intent);
        authorized(intent);
    }

    private void authorized(Intent intent) {
        Uri data = intent.getData();
        // Only a URI with scheme it.fentevel.app.ia and host authorized passes. A plain launcher
        // intent has null data and returns here.
        if (data == null || !"it.fentevel.app.ia".equals(data.getScheme())
                || !"authorized".equals(data.getHost())) return;
        // The chat tab must be shown first because show() creates the browser; until then browser
        // would be null.
        show(CHAT);
        browser.completeAccount(data);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Results from any other request, a cancelled recognition, or a missing data intent are
        // ignored.
        if (request != ReferenceBrowser.DICTATE || result != RESULT_OK || data == null) return;
        List<String> heard = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        if (heard == null || heard.isEmpty()) return;
        // If the user left the chat while dictating, browser is null. Reopening the chat builds a
        // new browser around the same conversation, and the best match, the first entry, goes into
        // its query field.
        if (browser == null) show(CHAT);
        browser.query.setText(heard.get(0));
    }

    @Override protected void onDestroy() {
        // The browser is detached before the activity goes away.
        if (browser != null) browser.detach();
        // shutdownNow stops queued refresh, slide and save jobs and interrupts running ones.
        worker.shutdownNow();
        super.onDestroy();
    }

    @Override public void onBackPressed() {
        // A non-null Catalog tag means a post is open. Back then rebuilds the tab it was opened
        // from instead of leaving the activity.
        if (page.getTag() instanceof Catalog) show(tab);
        else super.onBackPressed();
    }

    private void show(String name) {
        // The old chat browser is detached before the reference is dropped. browser stays null on
        // every tab except the chat.
        if (browser != null) browser.detach();
        browser = null;
        tab = name;
        page.removeAllViews();
        // Clearing the tag marks that no post is open; onBackPressed, the refresh callback and the
        // save callback all read it.
        page.setTag(null);
        // The active tab is found by comparing button text with the name. Each label must
        // therefore equal its tab constant exactly.
        for (Button button : tabs) button.setTextColor(button.getText().equals(name) ? accent : muted);
        if (name.equals(ARCHIVE)) {
            TextView heading = text("Archivio", 21, true);
            heading.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_news, 0, 0, 0);
            heading.setCompoundDrawablePadding(dp(8));
            page.addView(heading);
            page.addView(list(posts),
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        } else if (name.equals(SEARCH)) {
            EditText field = new EditText(this);
            field.setHint("Cerca nell’archivio");
            field.setSingleLine(true);
            // found is a private copy that the adapter reads by reference. Each keystroke empties
            // and refills it, then notifyDataSetChanged redraws the rows.
            List<Catalog> found = new ArrayList<>(posts);
            ListView results = list(found);
            field.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
                @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
                @Override public void afterTextChanged(Editable value) {
                    found.clear();
                    // The loop reads the posts field each time, not the list copied above. After a
                    // portal refresh, the next filter runs over the fresh posts.
                    for (Catalog post : posts) if (post.matches(value.toString())) found.add(post);
                    ((BaseAdapter) results.getAdapter()).notifyDataSetChanged();
                }
            });
            page.addView(field);
            page.addView(results, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        } else if (name.equals(SAVED)) {
            List<Catalog> saved = new ArrayList<>();
            // Saved posts are worked out once, when the tab is shown, by calling available on
            // every post on the UI thread.
            for (Catalog post : posts) if (post.available(this)) saved.add(post);
            page.addView(text(saved.isEmpty() ? "Nessun articolo salvato per la lettura offline."
                    : "Salvati per la lettura offline", 16, true));
            page.addView(list(saved),
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        } else if (name.equals(CHAT)) {
            // The posts supplier is a lambda, so the browser reads whatever list is current at
            // each call rather than the list from when it was built. The shared conversation
            // carries the chat history across tab switches.
            browser = new ReferenceBrowser(this, () -> posts, ink, muted, accent, "", conversation);
            page.addView(browser.view(),
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            // The tools page sets its own padding and returns early. The shared padding line below
            // is reached only by the other four tabs.
            page.setPadding(dp(16), 0, dp(16), 0);
            page.addView(text("Strumenti clinici", 21, true));
            page.addView(button("Farmaci", () -> ClinicalReferenceActivity.open(this, "farmaci")));
            page.addView(button("Codici ICD-9-CM", () -> ClinicalReferenceActivity.open(this, "icd9")));
            page.addView(button("Interazioni tra farmaci",
                    () -> ClinicalReferenceActivity.open(this, "interazioni")));
            page.addView(button("Calcolatori clinici",
                    () -> startActivity(new Intent(this, ClinicalCalculatorsActivity.class))));
            return;
        }
        // The archive, search, saved and chat pages all get this 16 dp side padding.
        page.setPadding(dp(16), 0, dp(16), 0);
    }

    /** Rows of title, topic and date beside the cover; a tap opens the post. */
    private ListView list(List<Catalog> items) {
        ListView view = new ListView(this);
        view.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return items.size(); }
            @Override public Object getItem(int position) { return items.get(position); }
            // The row position is used as the id; no stable id is kept per post.
            @Override public long getItemId(int position) { return position; }
            @Override public View getView(int position, View reused, ViewGroup parent) {
                // A reused row was built by an earlier pass of this method. It has the cover at
                // child 0 and a text column at child 1 holding title then subtitle, and the
                // lookups below depend on that order.
                LinearLayout row = (LinearLayout) reused;
                if (row == null) {
                    row = new LinearLayout(MainActivity.this);
                    row.setPadding(0, dp(6), 0, dp(6));
                    ImageView cover = new ImageView(MainActivity.this);
                    cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    row.addView(cover, new LinearLayout.LayoutParams(dp(72), dp(72)));
                    LinearLayout words = column();
                    words.setPadding(dp(12), 0, 0, 0);
                    words.addView(text("", 16, true));
                    words.addView(text("", 14, false));
                    row.addView(words);
                }
                Catalog post = items.get(position);
                LinearLayout words = (LinearLayout) row.getChildAt(1);
                ((TextView) words.getChildAt(0)).setText(post.title);
                ((TextView) words.getChildAt(1)).setText(post.topic + " · " + day(post));
                ImageView cover = (ImageView) row.getChildAt(0);
                // The old image is cleared first, so a recycled row never shows the previous
                // post's cover while the new one loads.
                cover.setImageDrawable(null);
                String path = post.coverPath();
                // The tag records which path this view now wants. load() checks it before setting
                // a bitmap, so a slow result for a row that has since been recycled is dropped.
                cover.setTag(R.id.cover_path, path);
                // A post with no cover path keeps an empty image.
                if (path != null) load(post, path, cover);
                return row;
            }
        });
        view.setOnItemClickListener((parent, row, position, id) -> open(items.get(position)));
        return view;
    }

    /** Sets the slide on the view once read, unless the view has moved to another path. */
    private void load(Catalog post, String path, ImageView view) {
        // Bytes are read on a worker thread and decoded on the UI thread. A failure leaves the
        // view empty with no message.
        worker.execute(() -> {
            try {
                byte[] data = post.slide(this, path);
                runOnUiThread(() -> {
                    // The path is compared with the view's current tag, so only a view still
                    // waiting for this path gets the bitmap.
                    if (path.equals(view.getTag(R.id.cover_path)))
                        view.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
                });
            } catch (Exception unavailable) {
                // The view stays empty.
            }
        });
    }

    private static String day(Catalog post) {
        // Only the first ten characters are shown. A 25-character value is cut to 10, and a value
        // of 10 characters or fewer is shown whole.
        return post.date.length() > 10 ? post.date.substring(0, 10) : post.date;
    }

    private void open(Catalog post) {
        // Opening a post replaces the tab's contents but keeps tab, so the Back button and
        // onBackPressed both return to the tab the post came from.
        page.removeAllViews();
        page.setTag(post);
        ScrollView scroll = new ScrollView(this);
        LinearLayout content = column();
        scroll.addView(content);
        page.addView(scroll,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        content.addView(button("Indietro", () -> show(tab)));
        content.addView(text(post.title, 21, true));
        content.addView(text(post.topic + " · " + day(post), 14, false));
        // Only media of kind "image" become slides. Each slide is tagged with its own path so
        // load() accepts its bitmap.
        for (Catalog.Media item : post.media) if (item.kind.equals("image")) {
            ImageView slide = new ImageView(this);
            slide.setAdjustViewBounds(true);
            slide.setTag(R.id.cover_path, item.path);
            content.addView(slide,
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            load(post, item.path, slide);
        }
        // Empty caption, description and note fields add no view. The "Riferimenti" heading
        // appears only when there is at least one reference.
        if (!post.caption.isEmpty()) content.addView(text(post.caption, 16, false));
        if (!post.description.isEmpty()) content.addView(text(post.description, 16, false));
        if (!post.note.isEmpty()) content.addView(text("Nota editoriale: " + post.note, 14, false));
        if (!post.refs.isEmpty()) content.addView(text("Riferimenti", 16, true));
        for (org.json.JSONObject reference : post.refs) {
            // Each reference button opens its url in ClinicalDocumentActivity with the reference
            // title as the label.
            String label = reference.optString("title");
            content.addView(button(label + " · " + reference.optString("publisher"),
                    () -> ClinicalDocumentActivity.open(this, label, reference.optString("url"))));
        }
        if (!post.instagram.isEmpty()) content.addView(button("Apri su Instagram",
                () -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(post.instagram)))));
        // Whether the post is saved decides which button appears. Both actions end by calling
        // open(post) again, so the page is rebuilt with the other button.
        if (post.available(this)) {
            content.addView(button("Rimuovi dai salvati", () -> {
                // Removal runs synchronously on the UI thread, so the reopened page already shows
                // the save button.
                Catalog.remove(post.folder(this));
                open(post);
            }));
        } else content.addView(button("Salva per la lettura offline", () -> worker.execute(() -> {
            try {
                // Saving runs on a worker thread. On failure a toast is shown and the page is left
                // unchanged.
                post.save(this);
                runOnUiThread(() -> {
                    // The page is reopened only if this same post is still on screen, compared by
                    // identity. A save that finishes after the user has moved on does not pull
                    // them back.
                    if (page.getTag() == post) open(post);
                });
            } catch (Exception failed) {
                runOnUiThread(() -> Toast.makeText(this, "Salvataggio non riuscito",
                        Toast.LENGTH_LONG).show());
            }
        })));
    }
}
