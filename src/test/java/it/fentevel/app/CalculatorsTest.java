/*
 * Fills ClinicalCalculatorsActivity's forms through Robolectric and checks the shown result text.
 * open() builds the activity for a calculator id and lets its looper settle. fill() sets one
 * labelled input and runs pending UI tasks. compute() taps Calcola and reads the view placed right
 * after Azzera. One test runs every CASES row through open, fill and compute in that order. The
 * other reaches a calculator from the list and checks the messages for missing or excluded inputs.
 */
package it.fentevel.app;

import static it.fentevel.app.Views.labelled;
import static it.fentevel.app.Views.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Fills each calculator form as a user would and checks the shown result against hand-computed values. */
@RunWith(RobolectricTestRunner.class)
public class CalculatorsTest {
    /**
     * The labels are found by their exact visible text, so any change to a form label must be made
     * here as well.
     */
    private static final String AGE = "Età (anni compiuti)", SCR = "Creatinina sierica", UNIT = "Unità della creatinina",
            RENAL = "Adulto con funzione renale stabile, non in gravidanza e non in dialisi",
            CAP = "Adulto con diagnosi clinica di polmonite acquisita in comunità", CONF = "Confusione mentale di nuova insorgenza",
            RESP = "Frequenza respiratoria (atti/min)", SBP = "Pressione sistolica (mmHg)", DBP = "Pressione diastolica (mmHg)";

    /** Each case: calculator id, expected text, then label/value pairs in form order ("sì"/"no" for toggles). */
    private static final String[][] CASES = {
        {"body", "IMC: 22,9 kg/m²\nSuperficie corporea: 1,84 m²", "Peso (kg)", "70", "Altezza (cm)", "175"},
        {"egfr", "104,0 mL/min/1,73 m²", RENAL, "sì", AGE, "50", "Sesso", "Maschio", UNIT, "mg/dL", SCR, "0,9"},
        {"egfr", "73,2 mL/min/1,73 m²", RENAL, "sì", AGE, "60", "Sesso", "Femmina", UNIT, "µmol/L", SCR, "79.56"},
        {"crcl", "77,8 mL/min", RENAL, "sì", AGE, "60", "Sesso", "Maschio", UNIT, "mg/dL", SCR, "1", "Peso (kg)", "70"},
        {"crcl", "32,5 mL/min", RENAL, "sì", AGE, "80", "Sesso", "Femmina", UNIT, "mg/dL", SCR, "1,2", "Peso (kg)", "55"},
        {"fib4", "FIB-4 2,00", "Nessuna malattia acuta in corso (transaminasi stabili)", "sì", AGE, "50", "AST (U/L)", "40",
            "ALT (U/L)", "25", "Piastrine (10⁹/L)", "200"},
        {"qt", "Bazett 447 ms\nFridericia 431 ms", "Ritmo regolare e stabile con QRS stretto", "sì", "QT misurato (ms)", "400",
            "Intervallo RR (ms)", "800"},
        {"curb", "CURB65 4 su 5", CAP, "sì", AGE, "70", CONF, "Sì", RESP, "32", SBP, "120", DBP, "70", "Urea (mmol/L)", "8"},
        {"crb", "CRB65 1 su 4", CAP, "sì", AGE, "40", CONF, "No", RESP, "20", SBP, "85", DBP, "50"},
        {"a1c", "7,0 % (NGSP)", "Unità del valore inserito", "mmol/mol (IFCC)", "Valore di HbA1c", "53"},
        {"a1c", "53 mmol/mol (IFCC)", "Unità del valore inserito", "% (NGSP/DCCT)", "Valore di HbA1c", "7"},
        {"alvarado", "Alvarado 8 su 10", AGE, "30", "Adulto non in gravidanza già visitato per sospetta appendicite", "sì",
            "Temperatura (°C)", "37,5", "Leucociti (10⁹/L)", "12", "Migrazione del dolore in fossa iliaca destra", "Sì",
            "Anoressia", "No", "Nausea o vomito", "Sì", "Dolorabilità in fossa iliaca destra", "Sì",
            "Dolore di rimbalzo (Blumberg)", "No", "Deviazione a sinistra (neutrofili >75%)", "Sì"},
        {"lipids", "Non-HDL: 150,0 mg/dL\nLDL-C: 123,4 mg/dL\nStima Sampson-NIH. Non applicabile nella disbetalipoproteinemia di tipo III.",
            "Colesterolo totale (mg/dL)", "200", "Colesterolo HDL (mg/dL)", "50", "Trigliceridi (mg/dL, facoltativo)", "150"},
        {"lipids", "Non-HDL: 150,0 mg/dL\nLDL-C: non disponibile. Per trigliceridi ≥400 mg/dL occorre confermare il digiuno.",
            "Colesterolo totale (mg/dL)", "200", "Colesterolo HDL (mg/dL)", "50", "Trigliceridi (mg/dL, facoltativo)", "500",
            "Prelievo eseguito a digiuno", "no"},
        {"weights", "Devine: 75,0 kg\nPeso aggiustato (fattore 0,4): 85,0 kg", AGE, "45", "Sesso", "Maschio", "Altezza (cm)", "180",
            "Peso reale (kg)", "100"},
        {"weights", "Devine: 52,4 kg\nNessun eccesso rispetto al peso calcolato.", AGE, "45", "Sesso", "Femmina", "Altezza (cm)", "160",
            "Peso reale (kg)", "50"},
    };

    /**
     * A null id still adds the extra with a null value; the second test uses this to reach the
     * calculator list.
     */
    private static ClinicalCalculatorsActivity open(String id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClinicalCalculatorsActivity.class).putExtra("calculator_id", id);
        ClinicalCalculatorsActivity activity = Robolectric.buildActivity(ClinicalCalculatorsActivity.class, intent).setup().get();
        // The main looper is idled after setup so that work posted while building the form has run
        // before any field is filled.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Ticks a toggle ("no" ticks then unticks it), picks an option by its label, or types a number. */
    private static void fill(ClinicalCalculatorsActivity activity, String label, String value) {
        // labelled finds the TextView showing this text. The assertion message is the label, so a
        // failure names the field that was not found.
        TextView view = labelled(activity.getWindow().getDecorView(), label);
        assertNotNull(label, view);
        // Toggles start unticked, so one click ticks them. "no" ticks then unticks, leaving the
        // toggle touched but off. With RENAL this is how the second test gets the renal exclusion
        // message instead of the incomplete-selection one.
        if (view instanceof CheckBox) {
            view.performClick();
            if (value.equals("no")) view.performClick();
            return;
        }
        // For fields and spinners the label's labelFor id points at the input.
        View input = activity.findViewById(view.getLabelFor());
        if (input instanceof EditText) {
            ((EditText) input).setText(value);
        } else {
            Spinner spinner = (Spinner) input;
            int position = -1;
            // Every option is scanned and the last match wins.
            for (int i = 0; i < spinner.getCount(); i++) if (value.equals(spinner.getItemAtPosition(i))) position = i;
            // Requiring a position greater than zero means a value found only at index 0 fails
            // just like a value that is missing.
            assertTrue(label + ": " + value, position > 0);
            spinner.setSelection(position);
        }
        // Delayed UI tasks are run too, so listeners attached to the inputs have finished before
        // the next field or the Calcola tap.
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
    }

    /** Taps Calcola and reads the result line, which follows the Azzera button. */
    private static String compute(ClinicalCalculatorsActivity activity) {
        tap(activity.getWindow().getDecorView(), "Calcola");
        View reset = labelled(activity.getWindow().getDecorView(), "Azzera");
        ViewGroup page = (ViewGroup) reset.getParent();
        // The result TextView is found as the sibling just after Azzera in the same parent. Moving
        // either view breaks this lookup.
        return ((TextView) page.getChildAt(page.indexOfChild(reset) + 1)).getText().toString();
    }

    /**
     * Expected texts use a comma as the decimal mark. Inputs may be typed either way: the first
     * eGFR row uses "0,9", the second "79.56". For the first row, 70 / 1.75² ≈ 22.86, which is
     * shown as "22,9".
     */
    @Test public void everyCalculatorShowsHandComputedResult() {
        for (String[] row : CASES) {
            // Each row gets a new activity, so no value from an earlier row carries over.
            ClinicalCalculatorsActivity activity = open(row[0]);
            // Pairs start at index 2 because index 0 is the calculator id and index 1 the expected
            // text. The id doubles as the assertion message.
            for (int i = 2; i < row.length; i += 2) fill(activity, row[i], row[i + 1]);
            assertEquals(row[0], row[1], compute(activity));
        }
    }

    @Test public void listOpensCalculatorAndMissingInputsShowEngineMessages() {
        ClinicalCalculatorsActivity activity = open(null);
        tap(activity.getWindow().getDecorView(), "IMC e superficie corporea");
        fill(activity, "Altezza (cm)", "175");
        // With height filled and weight left blank, the number-validity message is shown instead
        // of a result.
        assertEquals("Inserisci un numero valido senza separatore delle migliaia.", compute(activity));
        fill(activity, "Peso (kg)", "70");
        assertTrue(compute(activity).startsWith("IMC: 22,9"));

        activity = open("egfr");
        fill(activity, AGE, "50");
        // With age typed but the stable-renal-function toggle never touched, the selections are
        // reported as incomplete.
        assertEquals("Completa le selezioni prima di calcolare.", compute(activity));
        fill(activity, RENAL, "no");
        assertEquals("La stima con creatinina richiede funzione renale stabile nell’adulto non in gravidanza e non in dialisi.",
                compute(activity));

        activity = open("lipids");
        fill(activity, "Colesterolo totale (mg/dL)", "200");
        fill(activity, "Colesterolo HDL (mg/dL)", "50");
        // With triglycerides left blank, non-HDL is still 200 − 50 = 150,0; only LDL-C is
        // withheld.
        assertEquals("Non-HDL: 150,0 mg/dL\nLDL-C: non disponibile. Inserisci i trigliceridi per stimare LDL-C.", compute(activity));
    }
}
