package it.fentevel.app;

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
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import it.fentevel.app.stubs.Stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    static <T extends View> List<T> all(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            found.addAll(all(((ViewGroup) view).getChildAt(i), type));
        return found;
    }

    static TextView labelled(Activity activity, String text) {
        for (TextView view : all(activity.getWindow().getDecorView(), TextView.class))
            if (view.getText().toString().equals(text)) return view;
        return null;
    }

    static void tap(Activity activity, String text) {
        TextView view = labelled(activity, text);
        assertNotNull(text, view);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    private ListView list() {
        return all(activity.getWindow().getDecorView(), ListView.class).get(0);
    }

    private String screen() {
        StringBuilder text = new StringBuilder();
        for (TextView view : all(activity.getWindow().getDecorView(), TextView.class))
            text.append(view.getText()).append('\n');
        return text.toString();
    }

    @Test public void archiveListsPublishedPostsAndOpensOne() throws Exception {
        List<Catalog> posts = Catalog.local(activity);
        assertEquals(posts.size(), list().getAdapter().getCount());
        Catalog first = posts.get(0);
        list().performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        assertTrue(screen().contains(first.caption));
        assertTrue(screen().contains("Salva per la lettura offline"));
    }

    @Test public void searchFiltersThePosts() throws Exception {
        tap(activity, "Cerca");
        Catalog post = Catalog.local(activity).get(1);
        all(activity.getWindow().getDecorView(), EditText.class).get(0).setText(post.title);
        ShadowLooper.idleMainLooper();
        assertEquals(post.id, ((Catalog) list().getAdapter().getItem(0)).id);
        assertTrue(list().getAdapter().getCount() < Catalog.local(activity).size());
    }

    @Test public void savedPostsOpenWithTheStandInsStopped() throws Exception {
        Stubs.start();
        try {
            list().performItemClick(null, 0, 0);
            tap(activity, "Salva per la lettura offline");
            await(() -> labelled(activity, "Rimuovi dai salvati") != null);
        } finally {
            Stubs.stop();
        }
        tap(activity, "Salvati");
        assertEquals(1, list().getAdapter().getCount());
        list().performItemClick(null, 0, 0);
        await(() -> all(activity.getWindow().getDecorView(), ImageView.class).stream()
                .allMatch(slide -> slide.getDrawable() != null));
        tap(activity, "Rimuovi dai salvati");
        assertNotNull(labelled(activity, "Salva per la lettura offline"));
    }

    @Test public void chatTakesDictationAndSignInReturn() {
        tap(activity, "Chat");
        tap(activity, "Detta");
        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(List.of("pressione alta", "pressione")));
        shadowOf(activity).receiveResult(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH),
                Activity.RESULT_OK, heard);
        assertNotNull(labelled(activity, "pressione alta"));
        tap(activity, "Archivio");
        assertTrue(labelled(activity, "Detta") == null);
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse("it.fentevel.app.ia://authorized?state=s&code=c"));
        MainActivity returned = Robolectric.buildActivity(MainActivity.class, back).setup().get();
        assertNotNull(labelled(returned, "Detta"));
        activity.onNewIntent(back);
        ShadowLooper.idleMainLooper();
        assertNotNull(labelled(activity, "Detta"));
    }

    @Test public void toolsOpenTheClinicalScreens() {
        tap(activity, "Strumenti");
        tap(activity, "Codici ICD-9-CM");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ClinicalReferenceActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("icd9", started.getStringExtra("screen"));
        tap(activity, "Calcolatori clinici");
        assertEquals(ClinicalCalculatorsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(activity.isFinishing());
    }
}
