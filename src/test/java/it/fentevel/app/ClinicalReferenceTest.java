/*
 * Drives ClinicalReferenceActivity's three screens, picked by the "screen" extra: farmaci, icd9
 * and interazioni. The test types into fields found by hint prefix and taps views found by label,
 * and also checks the bundled catalogue's order and references. Search results arrive later, so
 * typing advances the main looper's clock and reads poll with Views.await until the expected row
 * or text is present. Each test calls open() first, which replaces the activity every helper reads
 * through root().
 */
package it.fentevel.app;

import static it.fentevel.app.Views.all;
import static it.fentevel.app.Views.await;
import static it.fentevel.app.Views.labelled;
import static it.fentevel.app.Views.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ClinicalReferenceTest {
    private Activity activity;

    private void open(String screen) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClinicalReferenceActivity.class).putExtra("screen", screen);
        activity = Robolectric.buildActivity(ClinicalReferenceActivity.class, intent).setup().get();
    }

    private View root() { return activity.getWindow().getDecorView(); }

    /**
     * Advancing the looper clock runs tasks posted with a delay up to that time. type() waits 200
     * ms after each change.
     */
    private static void idle(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

    private void type(String hint, String value) {
        // The first EditText whose hint starts with the given prefix gets the value. A missing
        // field throws instead of passing silently.
        for (EditText input : all(root(), EditText.class))
            if (String.valueOf(input.getHint()).startsWith(hint)) { input.setText(value); idle(200); return; }
        throw new AssertionError("no field " + hint);
    }

    private void tap(String label) {
        // Rows appear only after a search finishes, so the label is awaited before it is tapped.
        await(() -> labelled(root(), label) != null);
        Views.tap(root(), label);
    }

    /** The rows of the results list once the search for the typed text has finished. */
    private List<String> results(String expected) throws InterruptedException {
        // The first ListView in the tree is taken as the results list.
        ListView list = all(root(), ListView.class).get(0);
        List<String> rows = new ArrayList<>();
        // rows is refilled on each poll from the adapter items' toString. The returned list is the
        // poll that first had a row starting with expected, and it may hold other rows too.
        await(() -> {
            rows.clear(); ListAdapter adapter = list.getAdapter();
            if (adapter != null) for (int i = 0; i < adapter.getCount(); i++) rows.add(adapter.getItem(i).toString());
            return rows.stream().anyMatch(row -> row.startsWith(expected));
        });
        return rows;
    }

    @Test public void medicineShowsPacksAndRenalGuidance() throws Exception {
        open("farmaci");
        type("Nome", "Metformina");
        assertEquals(List.of("GLUCOPHAGE · metformina cloridrato"), results("GLUCOPHAGE"));
        all(root(), ListView.class).get(0).performItemClick(null, 0, 0);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The metformin product offers three packs; item 1 is the 50-tablet pack with AIC
        // 022756016, and clicking it fills in its AIC and ATC.
        assertEquals(3, shadowOf(dialog).getItems().length);
        assertEquals("500 mg compresse rivestite con film, 50 compresse · AIC 022756016", shadowOf(dialog).getItems()[1].toString());
        shadowOf(dialog).clickOnItem(1);
        idle(0);
        assertTrue(texts(root()).contains("AIC 022756016"));
        assertTrue(texts(root()).contains("ATC A10BA02"));
        // A clearance of 25 mL/min is below the 30 threshold, so the contraindication text
        // appears. Typing 60 removes it before the consult button is tapped again.
        type("mL/min", "25");
        tap("Consulta per questo profilo");
        assertTrue(texts(root()).contains("Sotto 30 mL/min la metformina è controindicata"));
        type("mL/min", "60");
        assertFalse(texts(root()).contains("Sotto 30 mL/min"));
        tap("Consulta per questo profilo");
        assertTrue(texts(root()).contains("Sopra 30 mL/min la metformina si può usare"));
    }

    @Test public void icdFindsDiagnosesAndProceduresByWordAndCode() throws Exception {
        open("icd9");
        type("Codice", "pressione alta");
        // The same field finds a diagnosis by synonym and by code, and a procedure by word and by
        // code. Each row ends with its kind, Diagnosi or Procedura.
        assertTrue(results("401.9").get(0).startsWith("401.9 · Ipertensione essenziale non specificata\nSinonimo: pressione alta · Diagnosi"));
        type("Codice", "250.00");
        assertEquals("250.00 · Diabete mellito senza menzione di complicazioni, tipo II o non specificato, non definito se scompensato\nDiagnosi",
                results("250.00").get(0));
        type("Codice", "colonscopia");
        assertTrue(results("45.23").contains("45.23 · Colonscopia\nProcedura"));
        type("Codice", "89.52");
        assertEquals(List.of("89.52 · Elettrocardiogramma\nProcedura"), results("89.52"));
    }

    @Test public void interactionsReportTheRuleOnlyForInteractingMedicines() throws Exception {
        open("interazioni");
        type("Primo farmaco", "coumadin");
        tap("COUMADIN · warfarin sodico");
        await(() -> texts(root()).contains("Scheda COUMADIN"));
        type("Secondo farmaco", "aspirina");
        tap("CARDIOASPIRIN · acido acetilsalicilico");
        await(() -> texts(root()).contains("Una coppia da verificare"));
        assertTrue(texts(root()).contains("Warfarin con acido acetilsalicilico: rischio emorragico aumentato"));
        assertTrue(texts(root()).contains("NHS · Warfarin"));
        // Cambia clears the first medicine, which is then found by its AIC number. A pair with no
        // rule shows the generic message and no warfarin bleeding text.
        tap("Cambia");
        type("Primo farmaco", "022756016");
        tap("GLUCOPHAGE · metformina cloridrato · AIC 022756016");
        await(() -> texts(root()).contains("Una coppia da verificare"));
        assertFalse(texts(root()).contains("rischio emorragico"));
        assertTrue(texts(root()).contains("Questa coppia richiede la verifica dei due RCP"));
    }

    @Test public void catalogueListsPublishedPostsNewestFirstWithEvidence() throws Exception {
        // The bundled catalogue is listed newest first. Each of the first three posts has
        // references whose urls SourceIndex recognises. The third post is marked non-clinical, and
        // the fourth has no references.
        List<Catalog> posts = Catalog.local(RuntimeEnvironment.getApplication());
        List<String> ids = new ArrayList<>();
        for (Catalog post : posts) ids.add(post.id);
        assertEquals(List.of("post-diabete-tipo2-2026", "post-ipertensione-2026", "post-storia-aspirina-2026",
                "post-inalatore-asma-2026", "post-sole-pelle-2026", "post-reflusso-2026"), ids);
        for (Catalog post : posts.subList(0, 3)) {
            assertFalse(post.title, post.refs.isEmpty());
            for (var reference : post.refs) assertNotNull(SourceIndex.publisherFor(reference.getString("url")));
        }
        assertFalse(posts.get(0).nonClinical);
        assertTrue(posts.get(2).nonClinical);
        assertTrue(posts.get(3).refs.isEmpty());
        assertEquals("https://www.instagram.com/p/DFv7ipert01/", posts.get(1).instagram);
    }
}
