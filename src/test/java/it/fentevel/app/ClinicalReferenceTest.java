package it.fentevel.app;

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
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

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

    private <T extends View> List<T> all(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            found.addAll(all(((ViewGroup) view).getChildAt(i), type));
        return found;
    }

    private List<TextView> texts() { return all(activity.getWindow().getDecorView(), TextView.class); }

    private String screen() {
        StringBuilder text = new StringBuilder();
        for (TextView view : texts()) text.append(view.getText()).append('\n');
        return text.toString();
    }

    private static void idle(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) { Thread.sleep(25); idle(0); }
        assertTrue(condition.getAsBoolean());
    }

    private void type(String hint, String value) {
        for (EditText input : all(activity.getWindow().getDecorView(), EditText.class))
            if (String.valueOf(input.getHint()).startsWith(hint)) { input.setText(value); idle(200); return; }
        throw new AssertionError("no field " + hint);
    }

    private void tap(String label) throws InterruptedException {
        await(() -> texts().stream().anyMatch(view -> view.getText().toString().equals(label)));
        texts().stream().filter(view -> view.getText().toString().equals(label)).findFirst().get().performClick();
        idle(0);
    }

    /** The rows of the results list once the search for the typed text has finished. */
    private List<String> results(String expected) throws InterruptedException {
        ListView list = all(activity.getWindow().getDecorView(), ListView.class).get(0);
        List<String> rows = new ArrayList<>();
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
        all(activity.getWindow().getDecorView(), ListView.class).get(0).performItemClick(null, 0, 0);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(3, shadowOf(dialog).getItems().length);
        assertEquals("500 mg compresse rivestite con film, 50 compresse · AIC 022756016", shadowOf(dialog).getItems()[1].toString());
        shadowOf(dialog).clickOnItem(1);
        idle(0);
        assertTrue(screen().contains("AIC 022756016"));
        assertTrue(screen().contains("ATC A10BA02"));
        type("mL/min", "25");
        tap("Consulta per questo profilo");
        assertTrue(screen().contains("Sotto 30 mL/min la metformina è controindicata"));
        type("mL/min", "60");
        assertFalse(screen().contains("Sotto 30 mL/min"));
        tap("Consulta per questo profilo");
        assertTrue(screen().contains("Sopra 30 mL/min la metformina si può usare"));
    }

    @Test public void icdFindsDiagnosesAndProceduresByWordAndCode() throws Exception {
        open("icd9");
        type("Codice", "pressione alta");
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
        await(() -> screen().contains("Scheda COUMADIN"));
        type("Secondo farmaco", "aspirina");
        tap("CARDIOASPIRIN · acido acetilsalicilico");
        await(() -> screen().contains("Una coppia da verificare"));
        assertTrue(screen().contains("Warfarin con acido acetilsalicilico: rischio emorragico aumentato"));
        assertTrue(screen().contains("NHS · Warfarin"));
        tap("Cambia");
        type("Primo farmaco", "022756016");
        tap("GLUCOPHAGE · metformina cloridrato · AIC 022756016");
        await(() -> screen().contains("Una coppia da verificare"));
        assertFalse(screen().contains("rischio emorragico"));
        assertTrue(screen().contains("Questa coppia richiede la verifica dei due RCP"));
    }

    @Test public void catalogueListsPublishedPostsNewestFirstWithEvidence() throws Exception {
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
