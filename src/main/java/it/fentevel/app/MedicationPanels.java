/*
 * Loads a bundled JSON guidance document once, then answers two lookups against it: whether a pair
 * of products matches an interaction rule, and which renal rule applies to a pack's AIC code. The
 * renal panel builds a form inside a container supplied by the caller, using the host screen's
 * text and button helpers. It evaluates the matched rule each time the consult button is pressed.
 * If the asset can't be read or parsed, data stays null and every lookup returns null, so the
 * panel falls back to pointing at the product's RCP.
 */
package it.fentevel.app;

import android.content.Intent;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Medication guidance read from a bundled asset: ingredient-pair interaction
 * rules and renal rules matched by AIC code.
 */
final class MedicationPanels {
    /**
     * data is null when loading failed, and every reader checks for that before touching it.
     */
    private final ClinicalScreen host; private JSONObject data;
    /**
     * Any exception while opening, reading or parsing is caught and leaves data null, so a bad or
     * absent asset never makes construction throw.
     */
    MedicationPanels(ClinicalScreen host) { this.host = host; try (InputStream input = host.getAssets().open("medication-guidance.json")) { data = new JSONObject(new String(Catalog.read(input, 200_000), StandardCharsets.UTF_8)); } catch (Exception error) { data = null; } }
    /**
     * Turns a JSON array of strings into a set, so order and duplicates don't affect matching; a
     * missing array gives an empty set.
     */
    private static Set<String> ingredients(JSONArray array) { var set = new HashSet<String>(); if (array != null) for (int i = 0; i < array.length(); i++) set.add(array.optString(i)); return set; }
    /**
     * Returns the first rule whose two ingredient sets equal the comparison's left and right sets,
     * in either order: a rule with left {A} and right {B} also matches a comparison of {B} against
     * {A}. Rules flagged oralOnly are skipped unless both products are oral. Matching needs exact
     * set equality, so a rule for {A} does not match a combination {A, C}.
     */
    JSONObject interaction(ClinicalData.Comparison comparison, ClinicalData.Product first, ClinicalData.Product second) {
        JSONArray rules = data == null ? null : data.optJSONArray("interactionRules"); if (rules == null) return null;
        for (int i = 0; i < rules.length(); i++) { JSONObject rule = rules.optJSONObject(i); if (rule == null || (rule.optBoolean("oralOnly") && (!first.oral || !second.oral))) continue; var left = ingredients(rule.optJSONArray("leftIngredients")); var right = ingredients(rule.optJSONArray("rightIngredients")); if ((left.equals(comparison.leftIngredients) && right.equals(comparison.rightIngredients)) || (right.equals(comparison.leftIngredients) && left.equals(comparison.rightIngredients))) return rule; }
        return null;
    }

    /**
     * Reuses ingredients() to make a set from the rule's "aics" list and returns the first rule
     * listing the pack's code, or null.
     */
    private JSONObject renalRule(String aic) { JSONArray rules=data==null?null:data.optJSONArray("renalRules"); if(rules==null)return null; for(int i=0;i<rules.length();i++){JSONObject rule=rules.optJSONObject(i); if(rule!=null&&ingredients(rule.optJSONArray("aics")).contains(aic))return rule;} return null; }
    /**
     * Each calculator button starts ClinicalCalculatorsActivity with the given id as the
     * "calculator_id" extra.
     */
    private void calculator(LinearLayout c, String label, String id) { c.addView(host.button(label,()->host.startActivity(new Intent(host,ClinicalCalculatorsActivity.class).putExtra("calculator_id",id)))); }
    /**
     * Adds a bold caption linked to the field for accessibility, then a single-line numeric input
     * capped at 8 characters. Decimal fields accept both '.' and ',' because evaluation later
     * turns the comma into a dot; whole-number fields get the plain number keyboard and a years
     * hint.
     */
    private EditText number(LinearLayout c,String label,boolean decimal){TextView caption=host.text(label,15,true);c.addView(caption);EditText input=new EditText(host);input.setSingleLine(true);input.setSaveEnabled(false);input.setId(View.generateViewId());caption.setLabelFor(input.getId());input.setHint(decimal?"mL/min":"Anni");input.setInputType(InputType.TYPE_CLASS_NUMBER|(decimal?InputType.TYPE_NUMBER_FLAG_DECIMAL:0));if(decimal)input.setKeyListener(DigitsKeyListener.getInstance("0123456789.,"));input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});c.addView(input);return input;}
    /**
     * Without a matching rule, shows a generic pointer to the RCP; with one, builds a form whose
     * result depends on age, an optional CrCl and the older and dialysis checkboxes. The two
     * calculator shortcuts are added in both cases.
     */
    void renal(LinearLayout container, ClinicalData.Pack pack) {
        container.addView(host.text("Funzione renale e persona anziana", 20, true));
        JSONObject rule = renalRule(pack.aic);
        if (rule == null) {
            container.addView(host.text("Per questa confezione consulta i §§ 4.2 e 4.4 del RCP per compromissione renale, dialisi e anziani. Nessuna soglia specifica verificata nell’archivio.", 15, false));
            // The RCP button appears only when the product has an RCP reference.
            if (!pack.product.rcp.isEmpty()) container.addView(host.button("Apri RCP per la funzione renale", () -> ClinicalDocumentActivity.open(host, pack.product.name + " · RCP AIFA", pack.product.rcp)));
        } else {
            container.addView(host.text(rule.optString("scope"), 15, false));
            // Only a metric of exactly "CrCl" gets a clearance field and a threshold comparison;
            // any other rule shows its summary up front and again in the result.
            boolean crcl = "CrCl".equals(rule.optString("metric"));
            if (!crcl) container.addView(host.text(rule.optString("summary"), 16, true));
            EditText ageInput = number(container, "Età in anni (facoltativa)", false);
            EditText numericInput = crcl ? number(container, "Clearance della creatinina, CrCl (mL/min)", true) : null;
            CheckBox olderCheck = new CheckBox(host); olderCheck.setText("Persona anziana"); container.addView(olderCheck);
            CheckBox dialysisCheck = new CheckBox(host); dialysisCheck.setText("Persona in dialisi"); container.addView(dialysisCheck);
            TextView result = host.text("", 16, true); result.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            // Age is validated but never shapes the text: blank passes, anything other than one to
            // three digits is rejected, and under 18 stops with a paediatric notice. Dialysis
            // takes precedence over the CrCl comparison, the older note is appended last, and the
            // parts are joined with blank lines.
            Runnable evaluate = () -> {
                String ageText=ageInput.getText().toString().trim();
                // A value typed as "45,5" becomes "45.5" before parsing.
                String numberText=numericInput==null?"":numericInput.getText().toString().trim().replace(',','.'); if (!ageText.isEmpty() && !ageText.matches("[0-9]{1,3}")) { result.setText("Inserisci l’età in anni interi."); return; }
                if (!ageText.isEmpty() && Integer.parseInt(ageText)<18) { result.setText("Questa scheda riguarda gli adulti. Per l’età pediatrica consulta il RCP specifico."); return; }
                ArrayList<String> parts = new ArrayList<>();
                if (dialysisCheck.isChecked()) parts.add(rule.optString("dialysis"));
                else if (crcl) {
                    if (numberText.isEmpty()) parts.add("Confronta la CrCl in mL/min con l’intervallo indicato dal RCP. Inserisci il valore per leggere il passaggio pertinente.");
                    else try { double value=Double.parseDouble(numberText); if(!Double.isFinite(value)||value<0)throw new NumberFormatException();
                        // The comparison picks the text key: with a threshold of 30, 29.9 selects
                        // "below", 30 "equal" and 31 "above". getDouble and getString throw if the
                        // rule lacks these keys, which also ends in the invalid-CrCl message.
                        double threshold=rule.getDouble("threshold"); parts.add(rule.getString(value<threshold?"below":value>threshold?"above":"equal")); }
                    catch(Exception ignored){result.setText("Inserisci una CrCl valida in mL/min.");return;}
                }
                else parts.add(rule.optString("summary"));
                if (olderCheck.isChecked()) parts.add(rule.optString("older"));
                result.setText(String.join("\n\n", parts));
            };
            container.addView(host.button("Consulta per questo profilo", evaluate)); container.addView(result);
            // Any edit to either field or any checkbox change blanks the result, so text computed
            // from earlier inputs never stays on screen beside changed ones.
            TextWatcher clear=new TextWatcher(){@Override public void beforeTextChanged(CharSequence s,int s1,int c,int a){}@Override public void onTextChanged(CharSequence s,int a,int b,int c){result.setText("");}@Override public void afterTextChanged(Editable s){}};ageInput.addTextChangedListener(clear);if(numericInput!=null)numericInput.addTextChangedListener(clear);olderCheck.setOnCheckedChangeListener((v,on)->result.setText(""));dialysisCheck.setOnCheckedChangeListener((v,on)->result.setText(""));
            // The source button appears only when the rule carries a "source" object.
            JSONObject source = rule.optJSONObject("source"); if (source != null) container.addView(host.button(source.optString("title"), () -> ClinicalDocumentActivity.open(host, source.optString("title"), source.optString("url"))));
        }
        calculator(container, "Calcola la CrCl · Cockcroft-Gault", "crcl");
        calculator(container, "Calcola l’eGFR · CKD-EPI", "egfr");
    }
}
