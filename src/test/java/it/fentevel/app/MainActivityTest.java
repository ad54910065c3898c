/*
 * Builds a MainActivity for each test and drives it through its decor view. Tab buttons and other
 * views are tapped by label, list rows are clicked, and everything on screen is read as one text
 * through Views.texts. The tests cover the archive count against Catalog.local, search filtering,
 * offline save and removal, and dictation and sign-in returns reaching the chat. They also cover
 * chat answers from the local index and the tools buttons starting the clinical activities.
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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import it.fentevel.app.stubs.Stubs;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit makes a new instance for each test, so every test starts from a new activity on the
     * archive tab.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final View root = activity.getWindow().getDecorView();

    private ListView list() {
        return first(root, ListView.class);
    }

    @Test public void archiveListsPublishedPostsAndOpensOne() throws Exception {
        List<Catalog> posts = Catalog.local(activity);
        assertEquals(posts.size(), list().getAdapter().getCount());
        Catalog first = posts.get(0);
        list().performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        assertTrue(texts(root).contains(first.caption));
        assertTrue(texts(root).contains("Salva per la lettura offline"));
    }

    @Test public void searchFiltersThePosts() throws Exception {
        tap(root, "Cerca");
        Catalog post = Catalog.local(activity).get(1);
        // The second post's title is typed into the search field. It must come first in the
        // filtered list, and the list must be shorter than the whole catalogue.
        first(root, EditText.class).setText(post.title);
        ShadowLooper.idleMainLooper();
        assertEquals(post.id, ((Catalog) list().getAdapter().getItem(0)).id);
        assertTrue(list().getAdapter().getCount() < Catalog.local(activity).size());
    }

    @Test public void savedPostsOpenWithTheStandInsStopped() throws Exception {
        // Stubs run only while the post is saved. The saved tab, the opened post and its slides
        // are then used with them stopped. The await on every ImageView having a drawable shows
        // the slides load with Stubs no longer running.
        Stubs.start();
        try {
            list().performItemClick(null, 0, 0);
            tap(root, "Salva per la lettura offline");
            await(() -> labelled(root, "Rimuovi dai salvati") != null);
        } finally {
            Stubs.stop();
        }
        tap(root, "Salvati");
        // Exactly one post is in the saved tab, the one saved above.
        assertEquals(1, list().getAdapter().getCount());
        list().performItemClick(null, 0, 0);
        await(() -> all(root, ImageView.class).stream()
                .allMatch(slide -> slide.getDrawable() != null));
        // Removing the post rebuilds the page, so the save button is back.
        tap(root, "Rimuovi dai salvati");
        assertNotNull(labelled(root, "Salva per la lettura offline"));
    }

    @Test public void chatTakesDictationAndSignInReturn() {
        tap(root, "Chat");
        tap(root, "Detta");
        // Two recognition results are delivered and only the first, "pressione alta", should reach
        // the chat query field.
        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(List.of("pressione alta", "pressione")));
        // receiveResult hands the result to onActivityResult for the recognition intent the Detta
        // tap started.
        shadowOf(activity).receiveResult(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH),
                Activity.RESULT_OK, heard);
        assertNotNull(labelled(root, "pressione alta"));
        // Leaving the chat detaches its browser, so the Detta button is gone from the archive
        // page.
        tap(root, "Archivio");
        assertTrue(labelled(root, "Detta") == null);
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse("it.fentevel.app.ia://authorized?state=s&code=c"));
        // A second activity launched with the sign-in return link opens straight on the chat.
        View returned = Robolectric.buildActivity(MainActivity.class, back).setup().get().getWindow().getDecorView();
        assertNotNull(labelled(returned, "Detta"));
        // No sign-in was started here, so the return link finds nothing pending.
        await(() -> texts(returned).contains("Accesso scaduto. Avvia un nuovo collegamento."));
        // The same link sent to the running activity through onNewIntent also switches it to the
        // chat.
        activity.onNewIntent(back);
        ShadowLooper.idleMainLooper();
        assertNotNull(labelled(root, "Detta"));
    }

    /** The chat thread's lines from the given question to the end of the thread. */
    private String thread(String question) {
        // The question is typed and sent. The thread is cut from the question up to the first
        // "\n\nDetta" after it, which relies on the Detta button following the thread in the text
        // order.
        first(root, EditText.class).setText(question);
        tap(root, "Invia");
        String shown = texts(root);
        return shown.substring(shown.indexOf(question), shown.indexOf("\n\nDetta"));
    }

    @Test public void chatAnswersFromTheLocalIndexWithoutFillerWords() {
        tap(root, "Chat");
        // A match lists each document's title, publisher line and summary after a header that
        // repeats the query's key words, here without "Quali sono i" and "della".
        assertEquals("Quali sono i valori normali della pressione arteriosa?\n"
                + "Riferimenti nell’archivio per «valori normali pressione arteriosa». Apri il documento per leggere il passaggio originale.\n"
                + "Ipertensione arteriosa\nISS · Fonte istituzionale\nEpidemiologia e prevenzione dell’ipertensione in Italia\n"
                + "Hypertension in adults: diagnosis and management (NG136)\nNICE · Fonte istituzionale\n"
                + "Diagnosi e soglie di trattamento dell’ipertensione nell’adulto\n"
                + "High blood pressure\nMedlinePlus · Fonte istituzionale\nInformazioni per i pazienti sulla pressione alta",
                thread("Quali sono i valori normali della pressione arteriosa?"));
        // A question with no match in the local index gets the single not-found reply.
        assertEquals("Osteoporosi in menopausa\nNell’indice locale non ho trovato un documento pertinente. "
                + "Puoi consultare le fonti ufficiali online o PubMed.", thread("Osteoporosi in menopausa"));
        // A fever follow-up keeps fever when it adds a detail, and starts a new subject when it names another complaint.
        assertTrue(thread("Ho la febbre").contains("Febbre negli adulti"));
        assertTrue(thread("E il bambino?").contains("Febbre nei bambini"));
        assertFalse(thread("E invece il mal di schiena?").contains("Febbre"));
    }

    @Test public void toolsOpenTheClinicalScreens() {
        tap(root, "Strumenti");
        tap(root, "Codici ICD-9-CM");
        // Each tools button must start its activity: ICD-9-CM opens ClinicalReferenceActivity with
        // screen "icd9", and Calcolatori clinici opens ClinicalCalculatorsActivity. The launcher
        // is not finished by either.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ClinicalReferenceActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("icd9", started.getStringExtra("screen"));
        tap(root, "Calcolatori clinici");
        assertEquals(ClinicalCalculatorsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(activity.isFinishing());
    }
}
