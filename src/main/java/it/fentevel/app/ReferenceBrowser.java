/*
 * Builds the reference-lookup screen as one view tree and routes each question to a local archive
 * answer, an online institutional-source lookup, a PubMed search or the project chat service.
 * Every answer becomes a Turn stored in a shared Conversation, and refresh rebuilds the visible
 * thread from that state. Network work runs on background threads and posts back to the UI thread.
 * The counters lookup and request let a late reply detect that it has been superseded and be
 * dropped. The stored service binding keeps project-chat turns tied to the session that produced
 * them.
 */
package it.fentevel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ReferenceBrowser {
    /**
     * Package-visible request code passed to startActivityForResult when dictation starts.
     */
    static final int DICTATE=381;
    /**
     * Used both as the reply text and as a marker: refresh adds the shortcut buttons only under a
     * turn whose reply equals this exact string.
     */
    private static final String HELP="Sul dispositivo puoi cercare nell’archivio, leggere i riferimenti inclusi, confrontare i farmaci, consultare i codici ICD-9-CM e usare i calcolatori. Con una connessione puoi aprire le fonti originali e consultare PubMed. La chat GPT richiede che il servizio del progetto sia attivo.";
    /**
     * redraw is kept as one field so that detach can recognise its own listener; a new method
     * reference would never compare equal.
     */
    private final Activity host;private final Supplier<List<Catalog>> catalog;private final int ink,muted,accent;private final Conversation chat;private final LinearLayout root,thread;private final ScrollView conversationScroll;private final TextView modeLabel;final EditText query;private final Button mode,official,pubmed,send;private final ProjectChat project;private final Runnable redraw=this::refresh;
    /**
     * onlineMode starts null in a fresh Conversation and is set here from the pairing state,
     * before any code unboxes it. syncBinding must run before the first refresh so turns from a
     * different binding are already gone.
     */
    ReferenceBrowser(Activity host,Supplier<List<Catalog>> catalog,int ink,int muted,int accent,String startQuery,Conversation chat){this.host=host;this.catalog=catalog;this.ink=ink;this.muted=muted;this.accent=accent;this.chat=chat;project=ProjectChat.get(host);if(chat.onlineMode==null)chat.onlineMode=project.paired();syncBinding();root=column();root.setPadding(dp(16),0,dp(16),0);modeLabel=text("",16,ink);root.addView(modeLabel);
        root.addView(text("Informazioni per la consultazione. Non formula diagnosi e non sostituisce il medico.",14,muted));LinearLayout tools=new LinearLayout(host);
        official=button("Fonti ufficiali online",this::officialDialog);tools.addView(official);pubmed=button("Cerca su PubMed",this::confirmSearch);tools.addView(pubmed);root.addView(tools);LinearLayout modeRow=new LinearLayout(host);
        // Azzera bumps both lookup and request, so a pending online search or project task that
        // finishes later fails its generation check and adds nothing. projectBusy is left alone;
        // runProjectTask clears it itself when the task ends.
        mode=button("IA del progetto",this::projectSettings);modeRow.addView(mode);modeRow.addView(button("Azzera",()->{chat.lookup++;chat.searching=false;chat.turns.clear();chat.topic.clear();chat.notice="";chat.request++;queryFieldClear();refresh();}));root.addView(modeRow);
        // Height 0 with weight 1 lets the scrolling thread take whatever space the header and
        // input row leave.
        conversationScroll=new ScrollView(host);thread=column();conversationScroll.addView(thread);root.addView(conversationScroll,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));
        // Input is capped at 1200 characters. The IME send action goes through submit, the same
        // path as the Invia button.
        query=new EditText(host);query.setHint("Chiedi alle fonti");query.setImeOptions(EditorInfo.IME_ACTION_SEND);query.setSingleLine(true);query.setSaveEnabled(false);query.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1200)});query.setText(startQuery);query.setOnEditorActionListener((v,a,e)->{if(a==EditorInfo.IME_ACTION_SEND){submit();return true;}return false;});
        // Registering the listener makes every Conversation.add and finished project task redraw
        // this view.
        LinearLayout sendRow=new LinearLayout(host);sendRow.setGravity(Gravity.CENTER_VERTICAL);sendRow.addView(query,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));sendRow.addView(button("Detta",this::dictate));send=button("Invia",this::submit);sendRow.addView(send);root.addView(sendRow);chat.listener=redraw;refresh();}
    /**
     * Clears the listener only if it is still this instance's; another browser sharing the
     * Conversation may have replaced it.
     */
    View view(){return root;}void detach(){if(chat.listener==redraw)chat.listener=null;}
    private void queryFieldClear(){if(query!=null)query.setText("");}
    /**
     * A blank or whitespace-only question adds no turn.
     */
    private void localTurn(){String ask=query.getText().toString().trim();if(!ask.isEmpty())localAnswer(ask);}private void localAnswer(String ask){
        // Capability questions get the fixed HELP reply with no citations, so refresh shows the
        // shortcut buttons beneath it.
        if(MedicalTopic.capabilities(ask)){queryFieldClear();chat.add(new Turn(ask,HELP,Collections.emptyList()));scrollLatest();return;}
        // extract also updates chat.topic, which later questions and feverText read as context.
        String subject=MedicalTopic.extract(ask,chat.topic);
        String answer;List<Citation> cited=new ArrayList<>();
        // The fever subject gets fixed citations. The second one follows topic.pediatric: the
        // children's page when it is true, the adults' page otherwise.
        if(subject.equals(MedicalTopic.FEVER)){answer=MedicalTopic.feverText(chat.topic);cited.add(new Citation("Febbre · quando contattare un sanitario","https://medlineplus.gov/ency/article/003090.htm","MedlinePlus · scheda informativa"));cited.add(chat.topic.pediatric?new Citation("Febbre nei bambini","https://www.nhs.uk/symptoms/fever-in-children/","NHS · scheda informativa"):new Citation("Febbre negli adulti","https://www.nhs.uk/symptoms/fever-in-adults/","NHS · scheda informativa"));}
        else{List<SourceIndex.Entry> matches=subject.isEmpty()?Collections.emptyList():SourceIndex.search(catalog.get(),subject);for(int i=0;i<Math.min(5,matches.size());i++){SourceIndex.Entry match=matches.get(i);cited.add(new Citation(match.reference.optString("title"),match.reference.optString("url"),match.publisher+" · "+(match.literature?"Letteratura scientifica":"Fonte istituzionale")+"\n"+match.reference.optString("scope")));}
            // For other subjects, at most five index matches are cited. An empty subject skips the
            // search and gives the not-found reply. Each citation's detail is publisher, then a
            // literature or institutional label, then the scope on a new line.
            answer=cited.isEmpty()?"Nell’indice locale non ho trovato un documento pertinente. Puoi consultare le fonti ufficiali online o PubMed.":"Riferimenti nell’archivio per «"+subject+"». Apri il documento per leggere il passaggio originale.";}
        // The field is cleared before add, because add triggers the redraw.
        queryFieldClear();chat.add(new Turn(ask,answer,cited));scrollLatest();}

    /**
     * The positive button's listener is set after show() so a too-short subject only sets an error
     * and keeps the dialog open. A one-character entry such as "a" is rejected. The field starts
     * from the current topic subject.
     */
    private void officialDialog(){LinearLayout content=column();content.setPadding(dp(18),0,dp(18),0);content.addView(text("La ricerca avviene sul telefono. Al servizio arriva solo l’identificativo del documento da consultare.",15,muted));EditText input=new EditText(host);input.setSingleLine(true);input.setSaveEnabled(false);input.setHint("Argomento delle fonti ufficiali");input.setText(chat.topic.subject);input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(120)});content.addView(input);AlertDialog dialog=new AlertDialog.Builder(host).setTitle("Consulta fonti ufficiali online").setView(content).setNegativeButton("Annulla",null).setPositiveButton("Consulta",null).create();dialog.show();dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{String subject=input.getText().toString().trim();if(subject.length()<2){input.setError("Inserisci almeno due caratteri.");return;}dialog.dismiss();searchOfficial(subject);});}
    /**
     * Only one excerpt is fetched, tried on the first two documents at most. If the first preview
     * throws, that citation gets the fallback detail and the second document is tried; the third
     * onward keeps publisher and scope. Any failure of the search itself leaves the unreachable
     * text and no citations. The reply is added only if no newer lookup or reset happened since.
     */
    private void searchOfficial(String subject){int request=++chat.lookup;chat.searching=true;refresh();new Thread(()->{List<Citation> citations=new ArrayList<>();String text="L’indice delle fonti ufficiali online non è raggiungibile. Puoi consultare l’archivio locale o riprovare.";try{boolean preview=false;for(InstitutionalSearch.Document document:InstitutionalSearch.search(subject)){String detail=document.publisher+" · "+document.scope;if(!preview&&citations.size()<2){try{detail=InstitutionalSearch.preview(document);preview=true;}catch(Exception ex){detail=document.publisher+" · Estratto indisponibile. Apri il documento originale.";}}citations.add(new Citation(document.title,document.url,detail));}text=citations.isEmpty()?"Nessun documento istituzionale pertinente nell’indice online.":preview?"Estratto dal documento istituzionale. La scheda indica quando è stato verificato.":"Documenti trovati. L’estratto non è disponibile, puoi leggere gli originali.";}catch(Exception ignored){}Turn reply=new Turn("Fonti ufficiali online · "+subject,text,citations);host.runOnUiThread(()->{if(request==chat.lookup){chat.searching=false;chat.add(reply);if(root.isAttachedToWindow())scrollLatest();}});},"clinical-institutional-sources").start();}
    /**
     * Same validation pattern as officialDialog. The checkbox value is passed through as the
     * guidelines-only flag.
     */
    private void confirmSearch(){LinearLayout content=column();content.setPadding(dp(18),0,dp(18),0);content.addView(text("Inserisci solo termini bibliografici. Confermando invii queste parole a PubMed (NCBI). Usa parole chiave senza dati identificativi.",15,muted));CheckBox guidelines=new CheckBox(host);guidelines.setText("Solo linee guida");content.addView(guidelines);EditText input=new EditText(host);input.setSingleLine(true);input.setHint("Parole chiave per PubMed");input.setSaveEnabled(false);input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(120)});content.addView(input);AlertDialog dialog=new AlertDialog.Builder(host).setTitle("Ricerca bibliografica online").setView(content).setNegativeButton("Annulla",null).setPositiveButton("Invia a PubMed",null).create();dialog.show();dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{String query=input.getText().toString().trim();if(query.length()<2){input.setError("Inserisci almeno due caratteri.");return;}dialog.dismiss();searchPubMed(query,guidelines.isChecked());});}
    /**
     * Mirrors searchOfficial. The added isDestroyed check skips scrolling once the activity has
     * gone, but the reply is still stored in the Conversation.
     */
    private void searchPubMed(String query,boolean guidelinesOnly){int request=++chat.lookup;chat.searching=true;refresh();new Thread(()->{List<Citation> citations=new ArrayList<>();String text="PubMed non è disponibile. Verifica la connessione e riprova.";try{for(PubMedSearch.Result result:PubMedSearch.search(query,guidelinesOnly))citations.add(new Citation(result.title,result.url,result.summary));text=citations.isEmpty()?"PubMed non ha trovato revisioni o linee guida corrispondenti.":"PubMed · Risultati bibliografici. Apri una pubblicazione per consultare l’originale.";}catch(Exception ignored){}Turn reply=new Turn("PubMed · "+query,text,citations);host.runOnUiThread(()->{if(request==chat.lookup){chat.searching=false;chat.add(reply);if(!host.isDestroyed()&&root.isAttachedToWindow())scrollLatest();}});},"clinical-pubmed").start();}

    /**
     * When the service binding differs from the one last seen, project turns and online mode are
     * dropped so history is never sent under another session. The first call finds binding null
     * and clears nothing.
     */
    private void syncBinding(){String id=project.binding();if(chat.binding!=null&&!chat.binding.equals(id)){chat.turns.removeIf(t->t.projectExchange);chat.onlineMode=false;}chat.binding=id;}
    /**
     * Capability questions always stay local, even in online mode. In online mode a submit while a
     * project task is running is ignored; otherwise projectTurn handles fallback itself.
     */
    private void submit(){if(MedicalTopic.capabilities(query.getText().toString())){localTurn();return;}if(chat.onlineMode){if(!chat.projectBusy)projectTurn();return;}localTurn();}

    /**
     * When paired, item 0 toggles online mode, and the other two are told apart by label. When
     * unpaired, the only action is to check the available access methods.
     */
    private void projectSettings(){AlertDialog.Builder dialog=new AlertDialog.Builder(host).setTitle("IA Medica del progetto");if(project.paired()){List<String> items=new ArrayList<>();items.add(chat.onlineMode?"Usa fonti locali":"Usa IA del progetto");items.add("Altri metodi di accesso");items.add("Scollega");dialog.setItems(items.toArray(new String[0]),(d,i)->{if(i==0){chat.onlineMode=!chat.onlineMode;chat.notice="";refresh();}else if("Scollega".equals(items.get(i)))disconnect();else checkProject();});}else dialog.setMessage("Scegli un metodo di accesso disponibile per usare la ricerca e la chat online del progetto. L’archivio locale è consultabile senza account.").setPositiveButton("Verifica metodi di accesso",(d,i)->checkProject());dialog.setNegativeButton("Chiudi",null).show();}
    /**
     * Options are built only from flags the status reply enables. Provider login also needs
     * account support on this device. The one-time code option is offered only when the service is
     * configured, needs activation, does not require login and this device holds no invite. With
     * no options, only the notice is set; the listener call after the task redraws it.
     */
    private void checkProject(){runProjectTask("Verifica del servizio…",ProjectChat::capabilities,status->{if(!root.isAttachedToWindow()||host.isDestroyed())return;List<String> labels=new ArrayList<>();List<String> ids=new ArrayList<>();JSONObject providers=status.optJSONObject("providers");if(project.account.supportsProviderLogin()&&status.optBoolean("accountLoginEnabled")&&providers!=null){if(providers.optBoolean("chatgpt")){ids.add("chatgpt");labels.add("Accedi con ChatGPT");}if(providers.optBoolean("google")){ids.add("google");labels.add("Accedi con Google");}}if(status.optBoolean("configured")&&status.optBoolean("activationRequired")&&!status.optBoolean("loginRequired")&&!project.invited()){ids.add("invite");labels.add("Usa codice monouso");}if(ids.isEmpty()){chat.notice="Accesso alla chat del progetto al momento indisponibile. Puoi usare la conversazione locale, consultare le fonti ufficiali online o cercare su PubMed.";return;}new AlertDialog.Builder(host).setTitle("Accesso a IA Medica").setItems(labels.toArray(new String[0]),(d,i)->activateDialog(ids.get(i))).setNegativeButton("Chiudi",null).show();});}
    /**
     * A one-time code must be non-empty and consent is required in both flows. On activation the
     * binding is re-read and online mode turned on. The account flow opens the returned
     * authorisation URI in a browsable activity and reports a missing browser through the notice.
     */
    private void activateDialog(String id){boolean invite="invite".equals(id);LinearLayout content=column();content.setPadding(dp(18),0,dp(18),0);if(!invite)content.addView(text("Accedi presso il fornitore nel browser di sistema. Poi tornerai alla chat. Le richieste usano l’API di La Medicina Generale.",15,ink));content.addView(text("La domanda e fino a quattro scambi precedenti della chat del progetto vengono inviati a La Medicina Generale e a OpenAI per generare una risposta. Escludi nomi, identificativi e dati dei pazienti. Le ricerche nell’archivio e su PubMed restano separate.",15,ink));EditText code=new EditText(host);if(invite){code.setHint("Codice monouso");code.setSingleLine(true);code.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);code.setSaveEnabled(false);code.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);code.setFilters(new InputFilter[]{new InputFilter.LengthFilter(180)});content.addView(code);}CheckBox consent=new CheckBox(host);consent.setText("Acconsento all’invio dei messaggi al servizio IA del progetto e a OpenAI.");content.addView(consent);ScrollView scroll=new ScrollView(host);scroll.addView(content);AlertDialog dialog=new AlertDialog.Builder(host).setTitle(invite?"Attiva il dispositivo":"Collega il tuo account").setView(scroll).setPositiveButton(invite?"Attiva":"Continua nel browser",null).setNegativeButton("Annulla",null).create();dialog.show();dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{String value=code.getText().toString().trim();if(invite&&value.isEmpty()){code.setError("Inserisci il codice ricevuto.");return;}if(!consent.isChecked()){consent.setError("È necessario il consenso per la modalità online.");return;}dialog.dismiss();if(invite)runProjectTask("Attivazione…",()->{project.activate(value);return null;},result->{syncBinding();chat.onlineMode=true;chat.notice="Dispositivo attivato.";});else runProjectTask("Preparazione dell’accesso…",()->project.account.authorize(id),uri->{if(!root.isAttachedToWindow()||host.isDestroyed())return;try{host.startActivity(new Intent(Intent.ACTION_VIEW,uri).addCategory(Intent.CATEGORY_BROWSABLE));}catch(ActivityNotFoundException unavailable){chat.notice="Browser di sistema non disponibile.";}});});}
    /**
     * Finishes an account login from the returned URI. Project turns are removed unconditionally,
     * even if the binding id stays the same.
     */
    void completeAccount(Uri returned){runProjectTask("Verifica dell’accesso…",()->{project.account.complete(returned);return null;},result->{chat.turns.removeIf(t->t.projectExchange);syncBinding();chat.onlineMode=true;chat.notice="Account collegato. La chat online usa l’API del progetto quando il servizio è disponibile.";});}
    /**
     * After revocation syncBinding records the new binding, and online mode and project turns are
     * cleared explicitly.
     */
    private void disconnect(){new AlertDialog.Builder(host).setTitle("Scollegare il dispositivo?").setMessage("La sessione attuale sarà revocata. Potrai scegliere di nuovo un metodo di accesso per usare la chat del progetto.").setNegativeButton("Annulla",null).setPositiveButton("Scollega",(d,w)->runProjectTask("Revoca della sessione…",()->{project.revoke();return null;},result->{syncBinding();chat.onlineMode=false;chat.turns.removeIf(t->t.projectExchange);chat.notice="Dispositivo scollegato.";})).show();}
    /**
     * Overload with a failure handler that does nothing; the error still reaches chat.notice.
     */
    private <T> void runProjectTask(String working,Job<T> job,Consumer<T> thenRun){runProjectTask(working,job,thenRun,error->{});}
    /**
     * Single-flight: a call made while another task runs is dropped silently. ProjectChat.Failure
     * messages are shown as they are; any other exception becomes a generic message. projectBusy
     * is always cleared, but the callbacks run only if no reset happened meanwhile. Losing pairing
     * forces local mode, and the listener redraws afterwards.
     */
    private <T> void runProjectTask(String working,Job<T> job,Consumer<T> thenRun,Consumer<String> thenFail){if(chat.projectBusy)return;int request=++chat.request;chat.projectBusy=true;chat.notice=working;refresh();new Thread(()->{String error=null;T result=null;try{result=job.run();}catch(ProjectChat.Failure failure){error=failure.getMessage();}catch(Exception unexpected){error="Servizio non raggiungibile o risposta non valida. Puoi riprovare o usare le fonti locali.";}String finalError=error;T finalResult=result;host.runOnUiThread(()->{chat.projectBusy=false;if(request==chat.request){chat.notice=finalError==null?"":finalError;if(finalError==null)thenRun.accept(finalResult);else thenFail.accept(finalError);}if(!project.paired())chat.onlineMode=false;if(chat.listener!=null)chat.listener.run();});},"clinical-project").start();}
    // Sends the question with up to four earlier project exchanges, within 30000 characters in total.
    private void projectTurn(){String question=query.getText().toString().trim();if(question.isEmpty())return;syncBinding();if(!chat.onlineMode||!project.paired()){chat.onlineMode=false;chat.notice="Sessione online non disponibile. La risposta qui sotto usa le fonti locali.";localAnswer(question);refresh();return;}JSONArray history=new JSONArray();try{ArrayList<Turn> previous=new ArrayList<>();int used=question.length();for(int i=chat.turns.size()-1;i>=0&&previous.size()<4;i--){Turn turn=chat.turns.get(i);if(!turn.projectExchange)continue;used+=turn.ask.length()+turn.reply.length();if(used>30000)break;previous.add(0,turn);}for(Turn turn:previous)history.put(new JSONObject().put("question",turn.ask).put("answer",turn.reply));}catch(JSONException ignored){chat.notice="Cronologia della conversazione non disponibile.";refresh();return;}runProjectTask("IA Medica sta preparando la risposta…",()->{JSONObject response=project.respond(question,history);String text=response.getString("text").trim();String engine=response.getString("engine");String sourceStatus=response.getString("sourceStatus");if(text.isEmpty()||text.length()>12000)throw new IOException();List<Citation> citations=new ArrayList<>();JSONArray responseSources=response.getJSONArray("sources");for(int i=0;i<Math.min(16,responseSources.length());i++){JSONObject source=responseSources.getJSONObject(i);String url=source.optString("url");String authority=SourceIndex.publisherFor(url);if(authority==null)continue;citations.add(new Citation(source.optString("title",authority),url,authority));}boolean sourceOptional=citations.isEmpty()&&("conversation_context".equals(sourceStatus)||"conversational".equals(sourceStatus)||"safety".equals(engine));return citations.isEmpty()&&!sourceOptional?new Turn(question,"La risposta non include una fonte ufficiale verificabile. Consulta l’archivio o avvia una ricerca su PubMed.",Collections.emptyList()):new Turn(question,text,citations,true);},turn->{MedicalTopic.extract(question,chat.topic);if(query.getText().toString().trim().equals(question))queryFieldClear();chat.add(turn);if(root.isAttachedToWindow())scrollLatest();},failure->{chat.onlineMode=false;if(query.getText().toString().trim().equals(question))localAnswer(question);chat.notice=failure+" È disponibile la consultazione locale.";});}

    /**
     * Rebuilds the whole thread from chat on each call. Send stays enabled offline, and online it
     * is disabled only while a project task runs. Project turns carry a prefix on the question.
     * Citation details are selectable so they can be copied.
     */
    void refresh(){thread.removeAllViews();official.setEnabled(!chat.searching);pubmed.setEnabled(!chat.searching);mode.setEnabled(!chat.projectBusy);modeLabel.setText(chat.onlineMode?"IA Medica · chat del progetto":"Conversazione locale · fonti dell’archivio");query.setHint(chat.onlineMode?"Chiedi a IA Medica":"Chiedi alle fonti");send.setEnabled(!chat.onlineMode||!chat.projectBusy);if(chat.turns.isEmpty())thread.addView(text("Scrivi l’argomento che vuoi approfondire o il nome di un farmaco. I riferimenti locali sono disponibili anche offline.",16,muted));for(Turn turn:chat.turns){TextView you=text((turn.projectExchange?"IA Medica · ":"")+turn.ask,17,ink);you.setTypeface(Typeface.DEFAULT,Typeface.BOLD);you.setPadding(0,dp(12),0,dp(3));thread.addView(you);thread.addView(text(turn.reply,15,ink));if(turn.reply.equals(HELP)){thread.addView(button("Apri Prontuario AIFA",()->ClinicalReferenceActivity.open(host,"farmaci")));thread.addView(button("Apri Codici ICD-9-CM",()->ClinicalReferenceActivity.open(host,"icd9")));thread.addView(button("Apri Calcolatori",()->host.startActivity(new Intent(host,ClinicalCalculatorsActivity.class))));}for(Citation citation:turn.citations){thread.addView(button(citation.title,()->ClinicalDocumentActivity.open(host,citation.title,citation.url)));TextView detail=text(citation.detail,14,muted);detail.setTextIsSelectable(true);thread.addView(detail);}}
        // Scrolling is posted so it runs after the new children are laid out; an immediate
        // fullScroll would miss them.
        if(!chat.notice.isEmpty())thread.addView(text(chat.notice,15,muted));if(chat.searching)thread.addView(text("Consultazione online in corso…",15,muted));}private void scrollLatest(){conversationScroll.post(()->conversationScroll.fullScroll(View.FOCUS_DOWN));}

    /**
     * Asks for offline free-form Italian recognition. A device with no recognizer gets a toast
     * instead of a crash.
     */
    private void dictate(){Intent intent=new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE,true);intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE,"it-IT");try{host.startActivityForResult(intent,DICTATE);}catch(ActivityNotFoundException unavailable){Toast.makeText(host,"Dettatura non disponibile su questo dispositivo.",Toast.LENGTH_LONG).show();}}
    /**
     * dp rounds by screen density: at 2.625, dp(16) is 42 px and dp(48) is 126 px.
     */
    private LinearLayout column(){LinearLayout value=new LinearLayout(host);value.setOrientation(LinearLayout.VERTICAL);return value;}private TextView text(String value,int sp,int color){TextView label=new TextView(host);label.setText(value);label.setTextSize(sp);label.setTextColor(color);return label;}private Button button(String label,Runnable action){Button value=new Button(host,null,android.R.attr.borderlessButtonStyle);value.setAllCaps(false);value.setText(label);value.setTextColor(accent);value.setTextSize(14);value.setMinHeight(dp(48));value.setMinWidth(0);value.setPadding(dp(8),0,dp(8),0);value.setOnClickListener(v->action.run());return value;}private int dp(int value){return Math.round(value*host.getResources().getDisplayMetrics().density);}

    /**
     * A Supplier that may throw checked exceptions, so runProjectTask can catch failures from the
     * service.
     */
    private interface Job<T>{T run() throws Exception;}
    /**
     * State that outlives a browser view. lookup versions the archive and PubMed searches, and
     * request versions project tasks. binding is the last-seen service binding id. listener is the
     * single redraw hook.
     */
    static final class Conversation{final List<Turn> turns=new ArrayList<>();final MedicalTopic.State topic=new MedicalTopic.State();String notice="";String binding;Boolean onlineMode;boolean searching,projectBusy;int lookup,request;Runnable listener;
        /**
         * Keeps at most 12 turns: adding a 13th drops the oldest. Every add notifies the listener.
         */
        void add(Turn turn){turns.add(turn);if(turns.size()>12)turns.remove(0);if(listener!=null)listener.run();}}
    /**
     * projectExchange marks turns produced by the project chat. Only these feed the request
     * history, and they are purged whenever the binding changes or the session ends.
     */
    private static final class Turn{final String ask,reply;final List<Citation> citations;final boolean projectExchange;Turn(String ask,String reply,List<Citation> citations){this(ask,reply,citations,false);}Turn(String ask,String reply,List<Citation> citations,boolean projectExchange){this.ask=ask;this.reply=reply;this.citations=citations;this.projectExchange=projectExchange;}}private static final class Citation{final String title,url,detail;Citation(String title,String url,String detail){this.title=title;this.url=url;this.detail=detail;}}
}
