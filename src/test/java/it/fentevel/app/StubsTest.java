package it.fentevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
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
import java.util.List;
import java.util.function.BooleanSupplier;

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

/** Drives the app against the stand-in servers in stubs/java. */
@RunWith(RobolectricTestRunner.class)
public class StubsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void start() throws Exception {
        KeyStoreProvider.install();
        Stubs.start();
        // ProjectChat keeps one instance per process; each test gets a fresh application.
        Field instance = ProjectChat.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @AfterClass public static void stop() {
        Stubs.stop();
    }

    @Test public void portalRefreshShowsExtraPostWithItsCover() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String extra = new JSONObject(new String(java.nio.file.Files.readAllBytes(
                java.nio.file.Paths.get("stubs/portal/extra-post.json")), "UTF-8")).getString("title");
        ListView list = first(activity.getWindow().getDecorView(), ListView.class);
        await(() -> list.getAdapter().getCount() > 0 && ((Catalog) list.getAdapter().getItem(0)).title.equals(extra));
        ImageView cover = first(list.getAdapter().getView(0, null, list), ImageView.class);
        await(() -> cover.getDrawable() != null);
        assertEquals(extra, Catalog.local(app).get(0).title);
    }

    @Test public void officialSourcesFindADocumentAndShowItsExcerpt() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        click(root, "Chat");
        click(root, "Fonti ufficiali online");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText subject = first(shadowOf(dialog).getView(), EditText.class);
        subject.setText("a");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Inserisci almeno due caratteri.", String.valueOf(subject.getError()));
        subject.setText("febbre");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> texts(root).contains("Estratto dal documento istituzionale"));
        String shown = texts(root);
        assertTrue(shown, shown.contains("Fever in adults") && shown.contains("«A high temperature is usually 38C"));
        assertTrue(shown, shown.contains("Fonte verificata il 2026-12-21"));
        assertTrue(InstitutionalSearch.search("ipertensione").get(0).url.startsWith("https://www.iss.it/"));
    }

    @Test public void pubMedReturnsFewerArticlesForGuidelinesOnly() throws Exception {
        List<PubMedSearch.Result> all = PubMedSearch.search("fever");
        List<PubMedSearch.Result> guidelines = PubMedSearch.search("fever", true);
        assertEquals(3, all.size());
        assertEquals(1, guidelines.size());
        assertEquals("https://pubmed.ncbi.nlm.nih.gov/39000101/", guidelines.get(0).url);
        assertTrue(guidelines.get(0).summary.startsWith("PubMed · PMID 39000101 · Annals of Internal Medicine"));
        assertEquals(1, PubMedSearch.search("hypertension, salt").size());
    }

    @Test public void citationsOpenAsPageTextAndAsPdf() throws Exception {
        View page = document("https://www.nhs.uk/symptoms/fever-in-adults/");
        await(() -> texts(page).contains("Testo della pagina originale"));
        String text = texts(page);
        assertTrue(text, text.contains("A high temperature is usually 38C") && !text.contains("console.log"));
        View pdf = document("https://www.aifa.gov.it/documents/nota-66-antinfiammatori.pdf");
        await(() -> !texts(pdf).contains("Apertura di"));
        // Robolectric's PdfRenderer can't open a file here, so the screen offers to retry.
        assertTrue(texts(pdf), texts(pdf).contains("Riprova"));
        boolean downloaded = false;
        for (File cached : new File(app.getCacheDir(), "clinical-documents").listFiles())
            downloaded |= new String(java.nio.file.Files.readAllBytes(cached.toPath()), "ISO-8859-1").startsWith("%PDF-");
        assertTrue(downloaded);
    }

    @Test public void inviteActivationChatAndDisconnect() throws Exception {
        assertTrue(ProjectChat.capabilities().getBoolean("configured"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        click(root, "Chat");
        accessMethods(root);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        activate("CODICE-SBAGLIATO");
        await(() -> texts(root).contains("Codice non valido o già utilizzato."));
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
        click(root, "Chat");
        accessMethods(root);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        first(shadowOf(consent).getView(), CheckBox.class).setChecked(true);
        consent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);
        Uri page = shadowOf(controller.get()).getNextStartedActivity().getData();
        assertEquals("clinica.example", page.getHost());
        HttpURLConnection connection = (HttpURLConnection) new URL(page.toString()).openConnection();
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        Uri back = Uri.parse(connection.getHeaderField("Location"));
        assertEquals(page.getQueryParameter("state"), back.getQueryParameter("state"));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, back));
        await(() -> texts(root).contains("Account collegato."));
        assertTrue(ProjectChat.get(app).account.active());
        ask(root, "pressione alta");
        assertTrue(texts(root).contains("Ipertensione arteriosa"));
        disconnect(root);
        assertFalse(ProjectChat.get(app).account.active());
    }

    private View document(String address) {
        Intent intent = new Intent(app, ClinicalDocumentActivity.class).putExtra("document", address).putExtra("title", "Documento");
        return Robolectric.buildActivity(ClinicalDocumentActivity.class, intent).setup().get().getWindow().getDecorView();
    }

    private void accessMethods(View root) {
        click(root, "IA del progetto");
        AlertDialog unpaired = ShadowAlertDialog.getLatestAlertDialog();
        unpaired.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != unpaired && ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    private void activate(String code) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        first(shadowOf(dialog).getView(), EditText.class).setText(code);
        first(shadowOf(dialog).getView(), CheckBox.class).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private void ask(View root, String question) {
        first(root, EditText.class).setText(question);
        click(root, "Invia");
        await(() -> texts(root).contains("IA Medica · " + question));
    }

    private void disconnect(View root) {
        click(root, "IA del progetto");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> texts(root).contains("Dispositivo scollegato."));
        assertFalse(ProjectChat.get(app).paired());
    }

    /** Runs the main looper until condition holds, for at most 15 seconds. */
    private static void await(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < end;) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(40); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        fail("Condition not met in time");
    }

    private static void click(View root, String label) {
        View view = labelled(root, label);
        if (view == null) fail("No view labelled " + label);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static View labelled(View view, String label) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(label)) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = labelled(((ViewGroup) view).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    private static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = first(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }
}
