/*
 * Provides an offline reference screen with three views: a medicine search, a diagnosis and
 * procedure code search, and a comparison of up to eight chosen packs that lists their pairwise
 * overlaps and notes. Every view is rebuilt from the State object by render(), and State is kept
 * across configuration changes. Lookups run one at a time on a single worker thread against
 * ClinicalData and post their results back to the main thread. Each rebuild, keystroke or new
 * query raises generation, and any result stamped with an older generation is discarded. A chosen
 * pack's detail page records whether it was opened from the comparison so that back() can return
 * there.
 */
package it.fentevel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

import it.fentevel.app.ClinicalData.Comparison;
import it.fentevel.app.ClinicalData.Medicine;
import it.fentevel.app.ClinicalData.Note;
import it.fentevel.app.ClinicalData.Pack;
import it.fentevel.app.ClinicalData.Product;

public final class ClinicalReferenceActivity extends ClinicalScreen {
    /**
     * Page keys stored in State.page; PACKS is the detail page and is only reached through
     * openDetail().
     */
    private static final String DRUGS = "farmaci", PAIRS = "interazioni", ICD = "icd9", PACKS = "confezioni";
    /**
     * A single thread, so queued lookups run strictly in order and never overlap on the data
     * source.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The debounced main search that is currently waiting, so a new keystroke can cancel it before
     * it runs.
     */
    private Runnable pending;
    /** Bumped whenever the screen changes so that results of outdated background work are dropped. */
    private volatile int generation;
    private State model;
    private ListView results;
    private TextView status;
    private MedicationPanels guidance;

    /**
     * All screen state that must survive a rebuild; views are thrown away and recreated from it on
     * every render().
     */
    private static final class State {
        String page = DRUGS; String query = ""; String kind = "";
        boolean detailFromPairs;
        Pack pack;
        /**
         * Comparison slots, starting as two empty (null) entries; a null marks a slot still
         * waiting for a pick, and the list only grows, up to eight.
         */
        final List<Pack> chosen = new ArrayList<>(Arrays.asList(null, null));
    }

    static void open(Activity activity, String screen) {
        activity.startActivity(new Intent(activity, ClinicalReferenceActivity.class).putExtra("screen", screen));
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        guidance = new MedicationPanels(this);
        // After a rotation or similar change the previous State is handed back, so queries and
        // chosen packs persist without going through the Bundle.
        Object retained = getLastNonConfigurationInstance();
        if (retained instanceof State) model = (State) retained;
        else {
            model = new State();
            String requested = getIntent().getStringExtra("screen");
            // Any unknown or missing extra falls back to the medicine search; the detail page
            // cannot be requested from outside.
            model.page = ICD.equals(requested) ? ICD : PAIRS.equals(requested) ? PAIRS : DRUGS;
        }
        // On API 33 and later, back gestures go through this dispatcher at default priority; older
        // versions reach back() through onBackPressed().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
        render();
    }
    @Override public Object onRetainNonConfigurationInstance() { return model; }
    @Override public void onBackPressed() { back(); }

    /**
     * Leaving the detail page returns to whichever page opened it; from any other page the screen
     * closes.
     */
    @Override void back() {
        if (model.page.equals(PACKS)) { model.page = model.detailFromPairs ? PAIRS : DRUGS; render(); }
        else finish();
    }

    private void render() {
        // Invalidates results still in flight for the previous layout, whose views are about to be
        // discarded.
        generation++;
        // Drops every pending debounced search, including per-slot ones, since they all post to
        // this one handler.
        handler.removeCallbacksAndMessages(null);
        pending = null;
        if (model.page.equals(PAIRS)) pairs();
        else if (model.page.equals(PACKS) && model.pack != null) product();
        else search();
    }

    /**
     * A lookup run on the worker thread; any exception it throws goes to the failure callback.
     */
    private interface Query<T> { T run(ClinicalData data) throws Exception; }
    private <T> void background(Query<T> query, Consumer<T> success, Runnable failure) {
        // Each call claims a new generation. A later render, keystroke or call makes this one
        // stale, so the worker skips the query if it is still queued, and both callbacks are
        // ignored if they arrive late or after the activity is finishing.
        int generation = ++this.generation;
        worker.execute(() -> {
            if (generation != this.generation) return;
            T value; try { value = query.run(ClinicalData.open(getApplicationContext())); }
            catch (Exception error) { runOnUiThread(() -> { if (generation == this.generation && !isFinishing()
                && !isDestroyed()) failure.run(); }); return; }
            runOnUiThread(() -> { if (generation == this.generation && !isFinishing()
                && !isDestroyed()) success.accept(value); });
        });
    }

    private void unavailable() {
        status.setText("L’indice locale non è disponibile. Verifica lo spazio libero e riprova.");
    }

    /**
     * Builds the non-scrolling search layout, with the ListView taking the remaining height, then
     * restores the saved query and kind and runs the search at once.
     */
    private void search() {
        boolean icd = model.page.equals(ICD);
        frame(icd ? "Codici ICD-9-CM" : "Prontuario AIFA", false);
        body.addView(text(icd ? "Diagnosi e procedure SDO dell’Emilia-Romagna. Sono esclusi i codici E. "
            + "Edizione 2 dicembre 2026." : "Confezioni autorizzate al 2 dicembre 2026. Cerca per nome, "
            + "principio attivo, ATC o codice AIC di nove cifre.", 15, false));
        EditText input = new EditText(this);
        input.setSingleLine(true); input.setHint(icd ? "Codice o descrizione" : "Nome o codice AIC");
        input.setSaveEnabled(false); input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(120) });
        // The text is restored before the watcher is attached, so this does not trigger a second,
        // debounced search.
        input.setText(model.query); body.addView(input);
        if (icd) {
            Spinner types = new Spinner(this);
            fillSpinner(types, Arrays.asList("Tutti i codici", "Diagnosi", "Procedure"));
            // Spinner positions 0, 1 and 2 match kinds "", "D" and "P".
            types.setSelection("D".equals(model.kind) ? 1 : "P".equals(model.kind) ? 2 : 0);
            types.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override public void onItemSelected(AdapterView<?> p, View v, int i, long id) {
                    String kind = new String[] { "", "D", "P" }[i];
                    // The spinner also reports its initial selection. Because that matches
                    // model.kind, the comparison skips a duplicate search, and only a real change
                    // searches again.
                    if (!kind.equals(model.kind)) { model.kind = kind; performSearch(); }
                }
                @Override public void onNothingSelected(AdapterView<?> p) {} });
            body.addView(types);
        }
        status = text("", 14, false); body.addView(status);
        results = new ListView(this); body.addView(results, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        input.addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Raising generation right away discards any search still running for older text.
                // The search itself waits 160 ms, and each new keystroke restarts that wait, so
                // typing "abc" quickly runs one search instead of three.
                generation++; model.query = text.toString(); if (pending != null) handler.removeCallbacks(pending);
                pending = () -> performSearch(); handler.postDelayed(pending, 160);
            }
            @Override public void afterTextChanged(Editable text) {} @Override public void beforeTextChanged(CharSequence s,
                int a, int b, int c) {} });
        performSearch();
    }

    /**
     * Shows at most 60 rows. For example, 75 matches show the first 60 with a hint to narrow the
     * search, 1 match shows "1 risultato", and 0 shows the no-results text.
     */
    private <T> void showMatches(List<T> values, Consumer<T> choose) {
        int total = values.size(); List<T> visible = values.subList(0, Math.min(60, total));
        status.setText(total == 0 ? "Nessun risultato. Prova con un altro termine." : total > 60
            ? "Primi 60 risultati. Aggiungi un termine per restringere la ricerca."
            : total == 1 ? "1 risultato" : total + " risultati");
        ArrayAdapter<T> rows = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, visible);
        results.setAdapter(rows); results.setOnItemClickListener((p, v, position, id) -> choose.accept(rows.getItem(position)));
    }

    private void performSearch() {
        // Queries shorter than two trimmed characters never reach the worker. Raising generation
        // here also cancels a search still running for longer text, so its results cannot fill the
        // now-cleared list.
        String query = model.query.trim(), kind = model.kind; if (query.length() < 2) {
            generation++; results.setAdapter(null); status.setText("Inserisci almeno due caratteri."); return; }
        status.setText("Ricerca sul dispositivo…"); results.setAdapter(null);
        // Choosing a code opens a dialog with its description, optional context and kind, plus a
        // copy button; choosing a medicine goes through pack selection to the detail page.
        if (model.page.equals(ICD)) background(data -> data.codes(query, kind), values -> showMatches(values, icd ->
            new AlertDialog.Builder(this).setTitle(icd.code).setMessage(icd.description + (icd.context.isEmpty()
            ? "" : "\n" + icd.context) + "\n" + (icd.kind.equals("D") ? "Diagnosi" : "Procedura")
            + (icd.parent ? " · Categoria con sottocodici" : "")).setPositiveButton("Copia codice", (d, b) -> copy(icd.code))
            .setNegativeButton("Chiudi", null).show()), this::unavailable);
        else background(data -> data.medicines(query), values -> showMatches(values,
            medicine -> choosePack(medicine, pack -> openDetail(pack, false))), this::unavailable);
    }

    /**
     * fromPairs decides where back() returns from the detail page.
     */
    private void openDetail(Pack value, boolean fromPairs) {
        model.pack = value; model.detailFromPairs = fromPairs;
        model.page = PACKS; render();
    }

    private void choosePack(Medicine medicine, Consumer<Pack> select) {
        // Reads the current generation without claiming a new one, so the pack choice is dropped
        // if the screen was re-rendered or a new search started meanwhile.
        int generation = this.generation;
        worker.execute(() -> {
            List<Pack> packs; try { packs = ClinicalData.open(getApplicationContext()).namedPacks(medicine); }
            catch (Exception e) { runOnUiThread(() -> { if (!isFinishing() && !isDestroyed())
                toast("Confezioni non disponibili."); }); return; }
            runOnUiThread(() -> {
                if (generation != this.generation || isFinishing() || isDestroyed()) return;
                // A single pack is opened directly and no packs show a toast; only two or more
                // bring up a chooser listing every pack.
                if (packs.size() == 1) { select.accept(packs.get(0)); return; }
                if (packs.isEmpty()) { toast("Nessuna confezione disponibile per questo medicinale."); return; }
                String[] labels = new String[packs.size()];
                for (int i = 0; i < packs.size(); i++) labels[i] = packs.get(i).toString();
                new AlertDialog.Builder(this).setTitle(medicine.name + " · scegli la confezione")
                    .setItems(labels, (dialog, which) -> select.accept(packs.get(which)))
                    .setNegativeButton("Annulla", null).show();
            });
        });
    }

    /**
     * Relies on model.pack being set, which render() checks before calling this.
     */
    private void product() {
        Pack pack = model.pack; Product product = pack.product;
        frame("Scheda medicinale", true);
        body.addView(text(product.name, 23, true));
        body.addView(text(pack.description + " · AIC " + pack.aic, 16, true));
        body.addView(text(product.actives + " · " + product.form, 16, false));
        if (!product.atc.isEmpty()) body.addView(text("ATC " + product.atc, 15, false));
        body.addView(button("Aggiungi al confronto", () -> {
            // Fills the first empty slot. If none is empty and eight are already in use, the add
            // is refused; otherwise a new slot is appended. For example, [A, B] has no null, so
            // slot 2 is appended and then filled, or removed again when pick refuses the pack.
            int slot = model.chosen.indexOf(null); boolean appended = slot < 0; if (slot < 0 && model.chosen.size() == 8) { toast("Sono già presenti otto confezioni."); return; }
            if (slot < 0) { slot = model.chosen.size(); model.chosen.add(null); } pick(slot, pack); if (appended && model.chosen.get(slot) == null) model.chosen.remove(slot); }));
        guidance.renal(body, pack);
        body.addView(text("Documenti AIFA", 20, true));
        docButton(body, "Leggi RCP AIFA", product.name + " · RCP AIFA", product.rcp);
        docButton(body, "Leggi foglio illustrativo", product.name + " · Foglio illustrativo AIFA", product.leaflet);
    }

    private <T> void fillSpinner(Spinner spinner, List<T> values) {
        ArrayAdapter<T> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, values);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); spinner.setAdapter(adapter);
    }

    private void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_SHORT).show(); }

    /**
     * A pack whose AIC already sits in another slot is rejected. Re-picking into the same slot is
     * allowed; on success the comparison page is shown.
     */
    private void pick(int slot, Pack pack) {
        for (int i = 0; i < model.chosen.size(); i++) if (i != slot && model.chosen.get(i) != null && model.chosen.get(i).aic.equals(pack.aic))
            { toast("Confezione già scelta."); return; }
        model.chosen.set(slot, pack); model.page = PAIRS; render();
    }

    /**
     * A filled slot shows the pack with buttons to open its details or clear it. An empty slot
     * shows its own search box, whose results list up to eight medicines as buttons that go
     * through pack selection into this slot.
     */
    private void slot(LinearLayout layout, int index) {
        String label = index == 0 ? "Primo farmaco" : index == 1 ? "Secondo farmaco" : "Farmaco " + (index + 1);
        layout.addView(text(label, 18, true)); Pack pack = model.chosen.get(index);
        if (pack != null) {
            layout.addView(text(pack.product.name + " · " + pack.description + " · AIC " + pack.aic, 16, false));
            LinearLayout actions = new LinearLayout(this);
            actions.addView(button("Scheda " + pack.product.name, () -> openDetail(pack, true)));
            actions.addView(button("Cambia", () -> { model.chosen.set(index, null); render(); }));
            layout.addView(actions);
            return;
        }
        EditText search = new EditText(this); search.setHint(label + " · nome o AIC"); search.setSingleLine(true);
        search.setSaveEnabled(false); search.setFilters(new InputFilter[] { new InputFilter.LengthFilter(120) });
        layout.addView(search); LinearLayout matches = column(); layout.addView(matches);
        search.addTextChangedListener(new TextWatcher() {
            private Runnable delayed;
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
                String query = text.toString().trim(); matches.removeAllViews();
                // The 150 ms debounce is per slot. Clearing the matches first means short or
                // changed text never leaves old buttons visible.
                if (delayed != null) handler.removeCallbacks(delayed); if (query.length() < 2) return;
                delayed = () -> worker.execute(() -> {
                    List<Medicine> found; try { found = ClinicalData.open(getApplicationContext()).medicines(query); }
                    catch (Exception e) { runOnUiThread(() -> { if (search.isAttachedToWindow())
                        matches.addView(text("Indice non disponibile.", 14, false)); }); return; }
                    // Results are ignored if the slot was rebuilt away or its text changed while
                    // the worker ran; this guard replaces the generation check used elsewhere.
                    runOnUiThread(() -> { if (!search.isAttachedToWindow() || !query.equals(search.getText().toString().trim())) return;
                        if (found.isEmpty()) matches.addView(text("Nessun medicinale trovato.", 14, false));
                        for (int i = 0; i < Math.min(8, found.size()); i++) { Medicine medicine = found.get(i);
                            matches.addView(button(medicine.toString(), () -> choosePack(medicine, value -> pick(index, value)))); }
                        if (found.size() > 8) matches.addView(text("Affina la ricerca per vedere altri risultati.", 14, false)); });
                });
                handler.postDelayed(delayed, 150);
            }
            @Override public void afterTextChanged(Editable text) {} @Override public void beforeTextChanged(CharSequence s,
                int a, int b, int c) {} });
    }

    private void pairs() {
        frame("Interazioni", true);
        for (int i = 0; i < model.chosen.size(); i++) slot(body, i);
        List<Pack> selected = new ArrayList<>();
        for (Pack pack : model.chosen) if (pack != null) selected.add(pack);
        // "Add another" only appears when every slot is filled, at least two are filled and fewer
        // than eight slots exist, so at most one empty slot is ever added.
        if (selected.size() >= 2 && selected.size() == model.chosen.size() && selected.size() < 8)
            body.addView(button("Aggiungi un altro farmaco", () -> { model.chosen.add(null); render(); }));
        status = text("", 15, false); body.addView(status);
        if (selected.size() < 2) { status.setText("Seleziona le due confezioni per consultare le associazioni documentate e i due RCP."); return; }
        status.setText("Confronto delle confezioni…");
        // Compares every unordered pair once, in the order (0,1), (0,2), …, (1,2), …. Three packs
        // give three comparisons, and eight give twenty-eight.
        background(data -> {
            List<Comparison> values = new ArrayList<>();
            for (int i = 0; i < selected.size(); i++) for (int j = i + 1; j < selected.size(); j++)
                values.add(data.compare(selected.get(i).product, selected.get(j).product));
            return values;
        }, values -> {
            status.setText(values.size() == 1 ? "Una coppia da verificare" : values.size() + " coppie da verificare");
            // Walks the pairs in the same nested order as the query, so next lines up each pair
            // with its own comparison.
            int next = 0; for (int i = 0; i < selected.size(); i++) for (int j = i + 1; j < selected.size(); j++)
                showPair(selected.get(i), selected.get(j), values.get(next++));
        }, this::unavailable);
    }

    /**
     * Shows any overlapping terms, optional guidance with source links, and notes with documents;
     * a generic check-the-documents message appears only when there are no notes and no guidance.
     * Both documents sit behind a toggle that starts hidden.
     */
    private void showPair(Pack left, Pack right, Comparison comparison) {
        body.addView(text(left.product.name + " + " + right.product.name, 20, true));
        if (!comparison.overlaps.isEmpty()) body.addView(text("Possibile duplicazione · " + String.join(", ", comparison.overlaps), 16, true));
        JSONObject clinical = guidance.interaction(comparison, left.product, right.product);
        if (clinical != null) {
            body.addView(text(clinical.optString("title"), 19, true)); body.addView(text(clinical.optString("note"), 16, true));
            JSONArray sources = clinical.optJSONArray("sources");
            if (sources != null) for (int s = 0; s < sources.length(); s++) { JSONObject source = sources.optJSONObject(s);
                if (source != null) docButton(body, source.optString("title"), source.optString("title"),
                    source.optString("url")); }
        }
        if (comparison.notes.isEmpty() && clinical == null) body.addView(text("Questa coppia richiede la verifica dei due RCP, in particolare ai §§ 4.3 e 4.5. La compatibilità resta da valutare.", 15, false));
        for (Note note : comparison.notes) {
            body.addView(text(note.body, 16, true)); docButton(body, note.title, note.title, note.url);
        }
        Button toggle = button("Consulta i due RCP e copia i termini", () -> {});
        body.addView(toggle); LinearLayout details = column(); details.setVisibility(View.GONE); body.addView(details);
        // Each pack's document is paired with the other pack's terms, so the user searches the
        // left document for the right product's terms and the other way round.
        crossDocument(details, left, comparison.rightTerms); crossDocument(details, right, comparison.leftTerms);
        toggle.setOnClickListener(view -> details.setVisibility(details.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
    }

    private void crossDocument(LinearLayout layout, Pack pack, List<String> terms) {
        docButton(layout, pack.product.name + " · RCP (" + pack.aic + ")", pack.product.name + " · RCP", pack.product.rcp);
        layout.addView(text(terms.isEmpty() ? "Verifica i principi attivi del prodotto opposto al § 2 del suo RCP."
            : "Cerca nel documento questi principi dell’altra confezione e le rispettive classi farmacologiche.", 15, false));
        for (String term : terms) layout.addView(button("Copia " + term, () -> copy(term)));
    }

    private void docButton(LinearLayout parent, String label, String title, String url) {
        // A null or empty link shows a placeholder text in place of a button.
        if (url == null || url.isEmpty()) parent.addView(text("Documento non disponibile per questa confezione.", 14, false));
        else parent.addView(button(label, () -> ClinicalDocumentActivity.open(this, title, url)));
    }

    private void copy(String value) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboard != null) clipboard.setPrimaryClip(ClipData.newPlainText("La Medicina Generale", value));
        // On API 33 and later the system shows its own clipboard confirmation, so the toast is
        // only needed on older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) Toast.makeText(this, "Copiato: " + value, Toast.LENGTH_SHORT).show();
    }

    /**
     * Raising generation makes any callbacks already posted drop their results, and shutdownNow
     * stops queued lookups and interrupts the one running.
     */
    @Override protected void onDestroy() { generation++; handler.removeCallbacksAndMessages(null);
        worker.shutdownNow(); super.onDestroy(); }
}
