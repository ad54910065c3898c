/*
 * Drives MainActivity, ClinicalReferenceActivity and ClinicalDocumentActivity through their
 * screens under Robolectric, tapping views and dialog buttons found by their exact text with the
 * Views helpers while the app talks to the servers that Stubs.start brings up. Before each test,
 * start clears ProjectChat's static instance so that pairing or account state cannot carry over.
 * Stubs.stop runs only once, after the whole class. Private helpers bundle repeated flows: pubMed
 * runs one search and counts its articles, link follows a clickable span, and ink counts a page's
 * pixels. accessMethods, activate, ask and disconnect step through the chat access dialogs in the
 * order the app shows them.
 */
package it.fentevel.app;

import static it.fentevel.app.Views.all;
import static it.fentevel.app.Views.await;
import static it.fentevel.app.Views.first;
import static it.fentevel.app.Views.labelled;
import static it.fentevel.app.Views.tap;
import static it.fentevel.app.Views.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import it.fentevel.app.stubs.KeyStoreProvider;
import it.fentevel.app.stubs.Stubs;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Drives the app against the stand-in servers in stubs/java. */
@RunWith(RobolectricTestRunner.class)
public class StubsTest {
    /**
     * The Robolectric application, used for its cache directory and passed to ProjectChat.get and
     * Catalog.local.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void start() throws Exception {
        KeyStoreProvider.install();
        // This runs before every test while stop runs once per class, so the class relies on start
        // being called repeatedly within one run.
        Stubs.start();
        // ProjectChat keeps one instance per process; each test gets a fresh application.
        Field instance = ProjectChat.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The first argument is null because the field is static; writing null clears whatever
        // instance an earlier test left.
        instance.set(null, null);
    }

    @AfterClass public static void stop() {
        Stubs.stop();
    }

    @Test public void portalRefreshKeepsAnOpenPostAndListsTheExtraPostWithItsCover() throws Exception {
        // The title of the fixture's extra post; after the background refresh it is expected at
        // position 0 of the stored catalog.
        String extra = new JSONObject(new String(java.nio.file.Files.readAllBytes(
                java.nio.file.Paths.get("stubs/portal/extra-post.json")), "UTF-8")).getString("title");
        MainActivity activity;
        Catalog opened;
        // Catalog.refresh writes the fresh list under this lock, so the post opens before it arrives.
        synchronized (Catalog.class) {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ListView list = first(activity.getWindow().getDecorView(), ListView.class);
            // Item 0 is taken from the list shown before the refresh and opened, so the test can
            // later check that this post stays on screen after the list changes.
            opened = (Catalog) list.getAdapter().getItem(0);
            list.performItemClick(null, 0, 0);
        }
        View root = activity.getWindow().getDecorView();
        await(() -> {
            // Any exception while reading the stored catalog counts as not ready, and polling goes
            // on.
            try { return Catalog.local(app).get(0).title.equals(extra); } catch (Exception unreadable) { return false; }
        });
        // await returns as soon as the stored list matches; the pause and the extra idle let
        // main-thread work that follows the write reach the screen before the assertions.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertTrue(texts(root).contains(opened.caption));
        // Going back must show the list again, now with the extra post first.
        activity.onBackPressed();
        ListView fresh = first(root, ListView.class);
        assertEquals(extra, ((Catalog) fresh.getAdapter().getItem(0)).title);
        // getView with a null convertView builds a fresh row for position 0; its cover loads
        // later, hence the await on the drawable.
        ImageView cover = first(fresh.getAdapter().getView(0, null, fresh), ImageView.class);
        await(() -> cover.getDrawable() != null);
    }

    @Test public void officialSourcesFindADocumentAndShowItsExcerpt() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        tap(root, "Chat");
        tap(root, "Fonti ufficiali online");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText subject = first(shadowOf(dialog).getView(), EditText.class);
        // A one-letter subject must be refused with an error on the field instead of a search.
        subject.setText("a");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Inserisci almeno due caratteri.", String.valueOf(subject.getError()));
        subject.setText("febbre");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The excerpt heading marks the end of the lookup; only then is the full text checked for
        // the source title and its quote.
        await(() -> texts(root).contains("Estratto dal documento istituzionale"));
        String shown = texts(root);
        assertTrue(shown, shown.contains("Fever in adults") && shown.contains("«A high temperature is usually 38C"));
        assertTrue(shown, shown.contains("Fonte verificata il 2026-12-21"));
    }

    /** Sends query through the chat's "Cerca su PubMed" dialog and counts the articles of its reply. */
    private static int pubMed(View root, String query, boolean guidelinesOnly) {
        tap(root, "Cerca su PubMed");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The first CheckBox in the dialog is the guidelines-only switch.
        first(shadowOf(dialog).getView(), CheckBox.class).setChecked(guidelinesOnly);
        EditText input = first(shadowOf(dialog).getView(), EditText.class);
        input.setText(query);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Queries shorter than two characters are refused inside the dialog: the error is set, the
        // dialog stays open, and 0 is returned without a search.
        if (query.length() < 2) {
            assertEquals("Inserisci almeno due caratteri.", String.valueOf(input.getError()));
            assertTrue(dialog.isShowing());
            return 0;
        }
        await(() -> texts(root).contains("PubMed · " + query + "\nPubMed · Risultati bibliografici"));
        // Cutting from the last echo of this query leaves out earlier replies still on screen;
        // both texts calls run after await has matched.
        String reply = texts(root).substring(texts(root).lastIndexOf("PubMed · " + query + "\n"));
        tap(root, "Azzera");
        // Each article adds one marker, so splitting yields one more piece than there are
        // articles: three articles give four pieces, and the result is 3.
        return reply.split("\nPubMed · PMID ").length - 1;
    }

    @Test public void pubMedDialogRefusesOneLetterAndFindsFewerGuidelines() {
        View root = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        tap(root, "Chat");
        pubMed(root, "f", false);
        assertEquals(3, pubMed(root, "fever", false));
        // The same query with the guidelines filter on must return fewer articles, 3 against 1.
        assertEquals(1, pubMed(root, "fever", true));
    }

    @Test public void citationsOpenAsPageText() throws Exception {
        View page = document("https://www.nhs.uk/symptoms/fever-in-adults/");
        await(() -> texts(page).contains("Testo della pagina originale"));
        String text = texts(page);
        // The page text must be shown without the script content of the source HTML.
        assertTrue(text, text.contains("A high temperature is usually 38C") && !text.contains("console.log"));
        // A redirected page, downloaded and then read from the cache, resolves links against the address that served it.
        for (int i = 0; i < 2; i++) assertEquals("https://www.iss.it/ipertensione-arteriosa/fonti/",
                link(document("https://www.iss.it/ipertensione-arteriosa"), "le fonti della pagina"));
    }

    /** Taps the page's link with the given text and gives the address it opens. */
    private static String link(View page, String label) {
        await(() -> texts(page).contains(label));
        // Only Spanned texts can hold ClickableSpans; the text each span covers must equal the
        // label exactly.
        for (TextView view : all(page, TextView.class)) if (view.getText() instanceof Spanned) {
            Spanned text = (Spanned) view.getText();
            for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class))
                if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equals(label)) {
                    span.onClick(view);
                    // The span is expected to start an activity; the address is read from its
                    // document extra, the same extra document() sets.
                    return shadowOf((Activity) view.getContext()).getNextStartedActivity().getStringExtra("document");
                }
        }
        // Reached when no span on the page covers exactly this text.
        throw new AssertionError("No link " + label);
    }

    /** The page's pixels that are not white, once the viewer shows "page / 2" and its image. */
    private static int ink(View root, int page) {
        // Both must hold: the label shows the page number has changed, and the ZoomImage shows an
        // image view exists.
        await(() -> labelled(root, page + " / 2") != null && first(root, ZoomImage.class) != null);
        // The cast requires the ZoomImage to hold a BitmapDrawable.
        Bitmap bitmap = ((BitmapDrawable) first(root, ZoomImage.class).getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Counts every pixel that is not exactly opaque white, so different pages give different
        // counts and a redrawn page gives the same count.
        return (int) Arrays.stream(pixels).filter(pixel -> pixel != Color.WHITE).count();
    }

    /** Two taps 50 ms apart at the view's centre, starting at the given time. */
    private static void doubleTap(View view, long start) {
        for (int i = 0; i < 4; i++) {
            // downTime is start for events 0 and 1 and start+100 for events 2 and 3; eventTimes
            // are start, +50, +100 and +150, with DOWN on even i and UP on odd i.
            MotionEvent event = MotionEvent.obtain(start + 100 * (i / 2), start + 50 * i,
                    i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /**
     * Reads only the X scale from the image matrix; the zoom test compares it before and after
     * double taps.
     */
    private static float scale(ZoomImage image) {
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private static void choose(View root, String shown, String typed) {
        tap(root, shown);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(typed);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test public void medicineRcpOpensAsPdfPagesWithChooserAndZoom() throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(launcher.getWindow().getDecorView(), "Strumenti");
        tap(launcher.getWindow().getDecorView(), "Farmaci");
        ClinicalReferenceActivity medicines = Robolectric.buildActivity(ClinicalReferenceActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        View card = medicines.getWindow().getDecorView();
        first(card, EditText.class).setText("Metformina");
        await(() -> {
            // Each poll moves the main looper's clock forward by 100 ms so that delayed work after
            // typing can fire, then checks whether the list has results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            ListView list = first(card, ListView.class);
            return list.getAdapter() != null && list.getAdapter().getCount() > 0;
        });
        first(card, ListView.class).performItemClick(null, 0, 0);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Clicking the first result opens a dialog, and item 1 is picked before the RCP button is
        // tapped.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        tap(card, "Leggi RCP AIFA");
        Intent opened = shadowOf(medicines).getNextStartedActivity();
        View root = Robolectric.buildActivity(ClinicalDocumentActivity.class, opened).setup().get().getWindow().getDecorView();
        int first = ink(root, 1);
        assertTrue(texts(root), texts(root).contains("GLUCOPHAGE · RCP AIFA"));
        // The first file in the clinical-documents cache folder shows that the viewer stored the
        // PDF it rendered.
        File cached = new File(app.getCacheDir(), "clinical-documents").listFiles()[0];
        try (PDDocument document = Loader.loadPDF(cached)) {
            // The stored PDF must name the RCP of the requested medicine number.
            assertTrue(new PDFTextStripper().getText(document).contains("Riassunto delle caratteristiche del prodotto · farmaco 022756"));
        }
        tap(root, "›");
        int second = ink(root, 2);
        assertTrue(first > 0 && second > 0 && first != second);
        tap(root, "‹");
        // Moving forward and back must redraw page 1 with the same pixels.
        assertEquals(first, ink(root, 1));
        choose(root, "1 / 2", "2");
        assertEquals(second, ink(root, 2));
        choose(root, "2 / 2", "5");
        // 5 is outside pages 1 to 2, so the jump is refused with a toast.
        assertEquals("Inserisci un numero da 1 a 2", ShadowToast.getTextOfLatestToast());
        ZoomImage image = first(root, ZoomImage.class);
        float fitted = scale(image);
        doubleTap(image, SystemClock.uptimeMillis());
        // A double tap zooms to 2.5 times the fitted scale.
        assertEquals(fitted * 2.5f, scale(image), 0.001f);
        // Starting 1000 ms later keeps this gesture's first tap from pairing with the taps before
        // it; the second double tap returns to the fitted scale.
        doubleTap(image, SystemClock.uptimeMillis() + 1000);
        assertEquals(fitted, scale(image), 0.001f);
    }

    @Test public void inviteActivationChatAndDisconnect() throws Exception {
        assertTrue(ProjectChat.capabilities().getBoolean("configured"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        tap(root, "Chat");
        accessMethods(root);
        // Item 2 of the access list is the invite-code option.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        activate("CODICE-SBAGLIATO");
        await(() -> texts(root).contains("Codice non valido o già utilizzato."));
        // A rejected code must leave the device unpaired.
        assertFalse(ProjectChat.get(app).paired());
        accessMethods(root);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        activate("PROVA-2026-ALFA");
        await(() -> texts(root).contains("Dispositivo attivato."));
        assertTrue(ProjectChat.get(app).invited());
        ask(root, "Ho la febbre da tre giorni, cosa faccio?");
        String shown = texts(root);
        assertTrue(shown, shown.contains("Hai chiesto: «Ho la febbre da tre giorni, cosa faccio?»"));
        assertTrue(shown, shown.contains("MedlinePlus") && shown.contains("Fever in adults"));
        disconnect(root);
    }

    @Test public void accountSignInThroughAuthorizePageChatAndDisconnect() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        View root = controller.get().getWindow().getDecorView();
        tap(root, "Chat");
        accessMethods(root);
        // Item 1 of the access list is account sign-in, which first asks for consent.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        first(shadowOf(consent).getView(), CheckBox.class).setChecked(true);
        consent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming consent is expected to start a browser activity for the authorize page.
        await(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);
        Uri page = shadowOf(controller.get()).getNextStartedActivity().getData();
        assertEquals("clinica.example", page.getHost());
        HttpURLConnection connection = (HttpURLConnection) new URL(page.toString()).openConnection();
        connection.setInstanceFollowRedirects(false);
        // Acting as the browser, the test requests the page without following redirects and reads
        // the 302 Location back to the app.
        assertEquals(302, connection.getResponseCode());
        Uri back = Uri.parse(connection.getHeaderField("Location"));
        // The state parameter must come back unchanged.
        assertEquals(page.getQueryParameter("state"), back.getQueryParameter("state"));
        // The browser hands the return link to a fresh launcher activity, which turning the phone recreates.
        ActivityController<MainActivity> returned = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, back)).setup();
        View shown = returned.get().getWindow().getDecorView();
        await(() -> texts(shown).contains("Account collegato."));
        assertTrue(ProjectChat.get(app).account.active());
        returned.recreate();
        View turned = returned.get().getWindow().getDecorView();
        tap(turned, "Chat");
        // After recreation, once the access check ends, the session must not show as expired.
        await(() -> !texts(turned).contains("Verifica dell’accesso…"));
        assertFalse(texts(turned).contains("Accesso scaduto"));
        ask(turned, "pressione alta");
        assertTrue(texts(turned).contains("Ipertensione arteriosa"));
        disconnect(turned);
        assertFalse(ProjectChat.get(app).account.active());
    }

    private View document(String address) {
        // The same document extra that link() reads, plus a fixed title.
        Intent intent = new Intent(app, ClinicalDocumentActivity.class).putExtra("document", address).putExtra("title", "Documento");
        return Robolectric.buildActivity(ClinicalDocumentActivity.class, intent).setup().get().getWindow().getDecorView();
    }

    private void accessMethods(View root) {
        tap(root, "IA del progetto");
        AlertDialog unpaired = ShadowAlertDialog.getLatestAlertDialog();
        unpaired.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The first dialog is for an unpaired device; confirming it opens the access-method list,
        // and the await waits for that new dialog, so callers pick from the right one.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != unpaired && ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    private void activate(String code) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        first(shadowOf(dialog).getView(), EditText.class).setText(code);
        // The checkbox is ticked before confirming; callers check the outcome on screen.
        first(shadowOf(dialog).getView(), CheckBox.class).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private void ask(View root, String question) {
        first(root, EditText.class).setText(question);
        tap(root, "Invia");
        // The chat echoes the question in its reply header, so the reply is on screen when this
        // returns.
        await(() -> texts(root).contains("IA Medica · " + question));
    }

    private void disconnect(View root) {
        tap(root, "IA del progetto");
        // Once connected, item 2 of the AI menu disconnects; its confirmation is accepted and the
        // device must end up unpaired.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> texts(root).contains("Dispositivo scollegato."));
        assertFalse(ProjectChat.get(app).paired());
    }
}
