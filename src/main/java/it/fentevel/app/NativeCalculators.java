/*
 * Reads a JSON array of calculator definitions from assets into an id-keyed map that keeps file
 * order. It then draws either a searchable list or one calculator's form into the given container,
 * replacing its content each time. Favourites and the four most recent ids are kept in private
 * shared preferences as pipe-joined strings and are filtered against the catalogue on every read.
 * Form inputs write raw strings into a per-form map, which ClinicalCalculatorEngine.calculate
 * turns into the result text. selected records which form is open, so the caller can query it or
 * return to the list.
 */
package it.fentevel.app;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Calculator list and forms built from a bundled JSON catalogue. */
final class NativeCalculators {
    private final Activity host; private final ViewGroup container; private final SharedPreferences preferences;
    private final BiConsumer<String,String> openDocument; private final Map<String,JSONObject> tools = new LinkedHashMap<>();
    /**
     * selected is "" while the list is shown. query survives list redraws, so returning to the
     * list restores the last search. result points at the current form's output view and is reset
     * by page().
     */
    private String selected = ""; private String query=""; private TextView result;
    /**
     * The document title is dropped and only the URL reaches the caller's consumer; the list opens
     * first.
     */
    static void show(Activity host, ViewGroup container, Consumer<String> selection) { new NativeCalculators(host, container, (title,url)->selection.accept(url)).open(""); }
    NativeCalculators(Activity host, ViewGroup container, BiConsumer<String,String> openDocument) {
        this.host=host; this.container=container; this.openDocument=openDocument; preferences=host.getSharedPreferences("clinicalCalculatorIDs", Activity.MODE_PRIVATE);
        // An I/O or JSON failure empties the map, so a half-loaded catalogue is never shown and
        // the list shows its unavailable message instead.
        try (InputStream input=host.getAssets().open("clinical-calculators.json"); ByteArrayOutputStream output=new ByteArrayOutputStream()) {
            byte[] block=new byte[4096]; int count; while ((count=input.read(block))!=-1) output.write(block,0,count);
            JSONArray array=new JSONArray(output.toString(StandardCharsets.UTF_8.name()));
            // A repeated id replaces the earlier object but keeps the earlier position, since
            // LinkedHashMap keeps the first insertion order on re-put.
            for (int i=0;i<array.length();i++){JSONObject item=array.getJSONObject(i); tools.put(item.getString("id"), item);}
        } catch (IOException | JSONException error) { tools.clear(); }
    }
    String selection(){return selected;}
    /**
     * Returns true when it handled back by leaving a form, and false when the list is already
     * showing, so the caller handles back itself.
     */
    boolean backToList(){if(selected.isEmpty())return false;showList();return true;}
    /**
     * A null or unknown id falls back to the list.
     */
    void open(String id){if(id!=null&&tools.containsKey(id))showTool(id);else showList();}
    /**
     * result is nulled before the old views are removed, so late listeners from the previous page
     * hit clearResult's null check instead of a detached view.
     */
    private LinearLayout page(){result=null;container.removeAllViews();ScrollView scroll=new ScrollView(host);scroll.setSaveEnabled(false);container.addView(scroll,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));LinearLayout page=column();page.setPadding(dp(20),dp(12),dp(20),dp(28));page.setFocusableInTouchMode(true);scroll.addView(page);return page;}
    private LinearLayout column(){LinearLayout layout=new LinearLayout(host);layout.setOrientation(LinearLayout.VERTICAL);return layout;}
    private TextView text(String value,int size,boolean bold){TextView view=new TextView(host);view.setText(value);view.setTextSize(size);if(bold)view.setTypeface(Typeface.DEFAULT,Typeface.BOLD);view.setPadding(0,dp(6),0,dp(4));return view;}
    private void heading(LinearLayout page,String value,int size){TextView view=text(value, size, true);if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P)view.setAccessibilityHeading(true);page.addView(view);}
    private Button button(String label, Runnable action){Button button=new Button(host);button.setAllCaps(false);button.setText(label);button.setMinHeight(dp(48));button.setOnClickListener(view->action.run());return button;}
    /**
     * Ids that are no longer in the catalogue, and duplicates, are dropped. An empty stored string
     * splits into one empty id, which is dropped unless the catalogue has an empty id.
     */
    private List<String> stored(String key){List<String>result=new ArrayList<>();for(String id:preferences.getString(key,"").split("[|]"))if(tools.containsKey(id)&&!result.contains(id))result.add(id);return result;}
    private void save(String key,List<String>ids){preferences.edit().putString(key,TextUtils.join("|",ids)).apply();}

    /**
     * The search watcher stores the raw text and redraws only the inner list, so the search field
     * keeps its focus and contents while typing.
     */
    private void showList(){selected="";LinearLayout page=page();page.addView(button("Strumenti",host::finish));heading(page,"Calcolatori",26);EditText search=new EditText(host);search.setSingleLine(true);search.setHint("Cerca per nome o specialità");search.setText(query);search.setSaveEnabled(false);page.addView(search);LinearLayout list=column();page.addView(list);search.addTextChangedListener(watch(()->{query=search.getText().toString();fillList(list);}));fillList(list);}
    /**
     * Titles are matched case-insensitively with Italian lowercasing, while ids are matched
     * against the lowered term as stored. Favourites and recents appear only when the trimmed
     * search is empty. For example, "Crcl " becomes "crcl" and matches an id "crcl" even if the
     * title lacks it.
     */
    private void fillList(LinearLayout page){page.removeAllViews();if(tools.isEmpty()){page.addView(text("Il catalogo dei calcolatori non è disponibile in questa installazione.",16,false));return;}String term=query.trim().toLowerCase(Locale.ITALIAN);if(term.isEmpty()){shortcuts(page,"Preferiti",stored("favorites"));shortcuts(page,"Recenti",stored("recent"));}List<String>all=new ArrayList<>();for(Map.Entry<String,JSONObject>item:tools.entrySet())if(item.getValue().optString("title").toLowerCase(Locale.ITALIAN).contains(term)||item.getKey().contains(term))all.add(item.getKey());if(all.isEmpty()){page.addView(text("Nessuno strumento corrisponde alla ricerca.",16,false));return;}shortcuts(page,"Tutti gli strumenti",all);}
    private void shortcuts(LinearLayout page,String label,List<String>ids){if(ids.isEmpty())return;heading(page,label,18);for(String id:ids)page.addView(button(tools.get(id).optString("title"),()->showTool(id)));}

    /**
     * Opening a tool moves its id to the front of the recents and keeps at most four: recents
     * [b,c,d,e] become [c,b,d,e] when c opens. The favourite button toggles because remove returns
     * false when the id is absent, so the id is added instead. A field enters values only once its
     * listener fires. Calcola hides the keyboard, then shows the engine's text or the message of
     * an IllegalArgumentException. Azzera rebuilds the form, which discards values and moves the
     * tool to the front of the recents again.
     */
    private void showTool(String id){selected=id;List<String>recent=stored("recent");recent.remove(id);recent.add(0,id);save("recent",recent.subList(0,Math.min(4,recent.size())));JSONObject tool=tools.get(id);LinearLayout page=page();page.addView(button("Tutti i calcolatori",this::showList));heading(page,tool.optString("title"),24);page.addView(text(tool.optString("scope"),16,false));Button favorite=new Button(host);favorite.setAllCaps(false);favorite.setText(stored("favorites").contains(id)?"Rimuovi dai preferiti":"Salva tra i preferiti");favorite.setOnClickListener(view->{List<String>favorites=stored("favorites");if(!favorites.remove(id))favorites.add(id);save("favorites",favorites);favorite.setText(favorites.contains(id)?"Rimuovi dai preferiti":"Salva tra i preferiti");});page.addView(favorite);JSONArray fields=tool.optJSONArray("fields");Map<String,String>values=new LinkedHashMap<>();for(int i=0;i<fields.length();i++)addField(page,fields.optJSONObject(i),values);if(fields.length()>0){page.addView(button("Calcola",()->{View focus=host.getCurrentFocus();if(focus!=null)((InputMethodManager)host.getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus.getWindowToken(),0);try{result.setText(ClinicalCalculatorEngine.calculate(id,values));}catch(IllegalArgumentException error){result.setText(error.getMessage());}}));page.addView(button("Azzera",()->showTool(id)));result=text("",18,true);result.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);result.setTextIsSelectable(true);page.addView(result);}heading(page,"Metodo e limiti",18);page.addView(text(tool.optString("method"),16,false));heading(page,"Fonti",18);JSONArray sources=tool.optJSONArray("sources");for(int i=0;i<sources.length();i++){JSONObject source=sources.optJSONObject(i);String title=source.optString("label");page.addView(button(title,()->openDocument.accept(title,source.optString("url"))));}}
    /**
     * A checkbox stores "yes" or "no" only after its first change. Spinners put a "Seleziona"
     * entry at index 0 that maps to "", so options are offset by one: position 2 stores the value
     * of the option at index 1. Text fields store the raw text, commas included, and leave parsing
     * to the engine. Every change clears the result.
     */
    private void addField(LinearLayout page,JSONObject field,Map<String,String>values){String id=field.optString("id");String label=field.optString("label");if("toggle".equals(field.optString("kind"))){CheckBox check=new CheckBox(host);check.setText(label);check.setSaveEnabled(false);check.setOnCheckedChangeListener((view,checked)->{values.put(id,checked?"yes":"no");clearResult();});page.addView(check);return;}TextView caption=text(label,16,true);page.addView(caption);JSONArray options=field.optJSONArray("options");View input;if(options!=null){List<String>labels=new ArrayList<>();labels.add("Seleziona");for(int i=0;i<options.length();i++)labels.add(options.optJSONObject(i).optString("label"));Spinner spinner=new Spinner(host);ArrayAdapter<String>adapter=new ArrayAdapter<>(host,android.R.layout.simple_spinner_item,labels);adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);spinner.setAdapter(adapter);spinner.setMinimumHeight(dp(48));spinner.setPrompt(label);spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?>parent,View view,int position,long rowID){values.put(id,position==0?"":options.optJSONObject(position-1).optString("value"));clearResult();}public void onNothingSelected(AdapterView<?>parent){values.remove(id);clearResult();}});input=spinner;}else{EditText edit=new EditText(host);edit.setSingleLine(true);edit.setKeyListener(DigitsKeyListener.getInstance("0123456789.,"));edit.setRawInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);edit.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);edit.addTextChangedListener(watch(()->{values.put(id,edit.getText().toString());clearResult();}));input=edit;}input.setId(View.generateViewId());input.setSaveEnabled(false);caption.setLabelFor(input.getId());page.addView(input);}
    /**
     * result is null before any form has been built.
     */
    private void clearResult(){if(result!=null)result.setText("");}
    /**
     * Runs the action after each edit has been applied to the text.
     */
    private TextWatcher watch(Runnable action){return new TextWatcher(){public void beforeTextChanged(CharSequence value,int start,int count,int after){}public void onTextChanged(CharSequence value,int start,int before,int count){}public void afterTextChanged(Editable value){action.run();}};}
    /**
     * Converts density-independent units to pixels with rounding: at density 2.0, 48 becomes 96
     * and 6 becomes 12.
     */
    private int dp(int value){return Math.round(value*host.getResources().getDisplayMetrics().density);}
}
