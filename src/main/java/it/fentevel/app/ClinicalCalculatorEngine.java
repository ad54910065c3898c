/*
 * Runs clinical calculators chosen by id over raw string inputs and returns Italian-formatted
 * result text. Input reads each value on demand and checks format, range and allowed choices, so
 * the first failing check decides which message the user sees. All errors are
 * IllegalArgumentException carrying a message meant for display.
 */
package it.fentevel.app;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

final class ClinicalCalculatorEngine {
    /**
     * Wraps the form values. Every accessor throws invalid(...) instead of returning a default.
     */
    private static final class Input {
        final Map<String, String> values;

        Input(Map<String, String> values) {
            this.values = values;
        }

        /**
         * Accepts digits with one optional comma or dot decimal, with no sign or exponent.
         * "1.234,5" becomes "1.234.5" and is rejected. A missing key reads as "" and fails the
         * same way. Both bounds are inclusive.
         */
        double number(String key, double minimum, double maximum) {
            String raw = values.getOrDefault(key, "").trim().replace(',', '.');
            if (!raw.matches("[0-9]+(?:\\.[0-9]+)?")) {
                throw invalid("Inserisci un numero valido senza separatore delle migliaia.");
            }
            double value = Double.parseDouble(raw);
            // A very long digit string can parse to infinity, which this check also rejects.
            if (!Double.isFinite(value) || value < minimum || value > maximum) {
                throw invalid("Valore fuori dall’intervallo ammesso. Verifica unità e misura.");
            }
            return value;
        }

        /**
         * The match is exact and case-sensitive, and a missing key gives null, which is never
         * allowed.
         */
        String choice(String key, String... allowed) {
            String value = values.get(key);
            if (!Arrays.asList(allowed).contains(value)) {
                throw invalid("Completa le selezioni prima di calcolare.");
            }
            return value;
        }

        boolean answer(String key) {
            return "yes".equals(choice(key, "yes", "no"));
        }

        void require(String key, String message) {
            if (!answer(key)) throw invalid(message);
        }

        double age(int minimum, int maximum) {
            double value = number("age", minimum, maximum);
            // Whole years only: "45" and "45.0" pass, "45.5" fails.
            if (value != Math.rint(value)) throw invalid("Inserisci gli anni compiuti.");
            return value;
        }

        boolean female() {
            return "f".equals(choice("sex", "f", "m"));
        }

        /**
         * Returns mg/dL. For µmol/L the bounds scale by 88.4, to 8.84–3536, and the value is
         * divided back, so 88.4 µmol/L becomes 1.0.
         */
        double creatinine() {
            String unit = choice("unit", "mg/dL", "\u00b5mol/L");
            double factor = "mg/dL".equals(unit) ? 1 : 88.4;
            return number("scr", 0.1 * factor, 40 * factor) / factor;
        }
    }

    private static IllegalArgumentException invalid(String message) {
        return new IllegalArgumentException(message);
    }

    /**
     * Locale.ITALY uses a decimal comma: 24.69 with one decimal prints "24,7".
     */
    private static String fmt(double value, int decimals) {
        return String.format(Locale.ITALY, "%." + decimals + "f", value);
    }

    /**
     * Non-HDL is always shown. The LDL-C estimate needs triglycerides below 800, and confirmed
     * fasting from 400 upward. A missing "fasting" value counts as not fasting. Example: TC 200,
     * HDL 50, TG 150 gives VLDL ≈ 17.52+10.51−1.40 = 26.64 and LDL ≈ 210.97−51.49−26.64−9.44 =
     * 123.4.
     */
    private static String lipids(Input input) {
        double total = input.number("tc", 1, 3000), hdl = input.number("hdl", 1, 1000);
        if (hdl > total) throw invalid("Il colesterolo HDL non può superare il totale.");
        double nonHdl = total - hdl;
        String result = "Non-HDL: " + fmt(nonHdl, 1) + " mg/dL\n";
        if (input.values.getOrDefault("tg", "").trim().isEmpty()) {
            return result + "LDL-C: non disponibile. Inserisci i trigliceridi per stimare LDL-C.";
        }
        double triglycerides = input.number("tg", 1, 20000);
        if (triglycerides >= 800) {
            return result + "LDL-C: non disponibile. Trigliceridi ≥800 mg/dL. Riferirsi al laboratorio.";
        }
        if (triglycerides >= 400 && !"yes".equals(input.values.get("fasting"))) {
            return result + "LDL-C: non disponibile. Per trigliceridi ≥400 mg/dL occorre confermare il digiuno.";
        }
        double vldl = triglycerides / 8.56 + triglycerides * nonHdl / 2140 - triglycerides * triglycerides / 16100;
        double ldl = total / .948 - hdl / .971 - vldl - 9.44;
        // Estimates that are not positive or that exceed non-HDL are withheld rather than shown.
        if (ldl <= 0 || ldl > nonHdl) {
            return result + "LDL-C: non disponibile. Stima incoerente con il profilo inserito. Verifica il risultato con il laboratorio.";
        }
        return result + "LDL-C: " + fmt(ldl, 1) + " mg/dL\nStima Sampson-NIH. Non applicabile nella disbetalipoproteinemia di tipo III.";
    }

    /**
     * Unknown ids throw. Each case validates its inputs in the order it reads them.
     */
    static String calculate(String id, Map<String, String> entries) {
        Input input = new Input(entries);
        switch (id) {
            case "body": {
                // Height is in cm. Example: 70 kg and 175 cm give 70/1.75² = 22.9 and
                // √(175·70/3600) = 1.84.
                double weight = input.number("weight", 1, 700), height = input.number("height", 30, 300);
                return "IMC: " + fmt(weight / Math.pow(height / 100, 2), 1) + " kg/m²\nSuperficie corporea: " +
                        fmt(Math.sqrt(height * weight / 3600), 2) + " m²";
            }
            case "egfr":
            case "crcl": {
                input.require("stable", "La stima con creatinina richiede funzione renale stabile nell’adulto non in gravidanza e non in dialisi.");
                // The age cap for crcl is 92.
                double age = input.age(18, id.equals("egfr") ? 120 : 92);
                boolean female = input.female();
                double creatinine = input.creatinine();
                if (id.equals("crcl")) {
                    double weight = input.number("weight", 10, 500);
                    // Example: male, 60 years, 70 kg, creatinine 1.0 gives 80·70/72 = 77.8.
                    return fmt((140 - age) * weight * (female ? .85 : 1) / (72 * creatinine), 1) + " mL/min";
                }
                // The ratio is creatinine over the sex constant. Example: a man aged 50 with 0.9
                // has ratio 1, so both power terms are 1 and the result is 142·0.9938^50 ≈ 104.1.
                double ratio = creatinine / (female ? .7 : .9);
                double value = Math.pow(Math.min(ratio, 1), female ? -.241 : -.302) *
                        Math.pow(Math.max(ratio, 1), -1.2) * 142 * Math.pow(.9938, age) * (female ? 1.012 : 1);
                return fmt(value, 1) + " mL/min/1,73 m²";
            }
            case "fib4": {
                input.require("stable", "In corso di malattia acuta FIB-4 non è applicabile.");
                double age = input.age(35, 120), ast = input.number("ast", 1, 20000), alt = input.number("alt", 1, 20000);
                double platelets = input.number("platelets", 1, 3000);
                // Example: age 50, AST 40, ALT 25, platelets 200 gives 2000/(200·5) = 2,00.
                return "FIB-4 " + fmt(age * ast / (platelets * Math.sqrt(alt)), 2);
            }
            case "qt": {
                input.require("regular", "Occorre un ritmo regolare e stabile con QRS stretto.");
                // Both inputs are in ms. RR is turned into seconds, so RR 1000 leaves QT
                // unchanged. Example: QT 400 with RR 800 gives Bazett 447 and Fridericia 431.
                double qt = input.number("qt", 100, 1000), rr = input.number("rr", 200, 3000);
                if (qt >= rr) throw invalid("Verifica le misure: QT deve essere inferiore a RR.");
                return "Bazett " + fmt(qt / Math.sqrt(rr / 1000), 0) + " ms\nFridericia " +
                        fmt(qt / Math.cbrt(rr / 1000), 0) + " ms";
            }
            case "curb":
            case "crb": {
                input.require("cap", "Serve una diagnosi clinica di polmonite acquisita in comunità nell’adulto.");
                double age = input.age(18, 120), respiratory = input.number("resp", 1, 150);
                double systolic = input.number("sbp", 20, 350), diastolic = input.number("dbp", 10, 220);
                if (systolic <= diastolic) throw invalid("La sistolica deve essere superiore alla diastolica.");
                // One point each for confusion, respiratory rate of 30 or more, systolic below 90
                // or diastolic at most 60, and age 65 or older.
                int score = (input.answer("confusion") ? 1 : 0) + (respiratory >= 30 ? 1 : 0) +
                        (systolic < 90 || diastolic <= 60 ? 1 : 0) + (age >= 65 ? 1 : 0);
                if (id.equals("crb")) return "CRB65 " + score + " su 4";
                // Urea is read only for the five-item score and adds a point above 7.
                double urea = input.number("urea", .1, 100);
                return "CURB65 " + (score + (urea > 7 ? 1 : 0)) + " su 5";
            }
            case "a1c":
                // 53 mmol/mol converts to 53·0.09148+2.152 = 7,0 %. The lower bound of 2.25 in the
                // reverse direction keeps the mmol/mol result positive.
                if (input.choice("unit", "IFCC", "NGSP").equals("IFCC")) {
                    return fmt(input.number("value", 1, 300) * .09148 + 2.152, 1) + " % (NGSP)";
                }
                return fmt((input.number("value", 2.25, 30) - 2.152) / .09148, 0) + " mmol/mol (IFCC)";
            case "alvarado": {
                // Age is checked here but takes no part in the score.
                input.age(18, 120);
                input.require("exam", "Lo score richiede un adulto non in gravidanza già visitato per sospetta appendicite.");
                // The maximum is 10: 1 for temperature, 2 for WBC, 2 for tenderness and 1 for each
                // of the other five signs.
                int score = (input.number("temp", 25, 45) >= 37.3 ? 1 : 0) +
                        (input.number("wbc", .01, 500) > 10 ? 2 : 0);
                for (String key : new String[]{"migration", "anorexia", "nausea", "tender", "rebound", "shift"}) {
                    if (input.answer(key)) score += key.equals("tender") ? 2 : 1;
                }
                return "Alvarado " + score + " su 10";
            }
            case "lipids": return lipids(input);
            case "weights": {
                input.age(18, 120);
                // The minimum of 152.4 cm is 60 inches, so the per-inch term is never negative.
                double height = input.number("height", 152.4, 250), weight = input.number("weight", 10, 500);
                // Example: a man at 180 cm has 70.87−60 = 10.87 inches, giving 50+25.0 = 75,0 kg.
                // At 100 kg the adjusted weight is 75.0+0.4·25.0 = 85,0.
                double devine = (input.female() ? 45.5 : 50) + (height / 2.54 - 60) * 2.3;
                String adjusted = weight > devine ? "Peso aggiustato (fattore 0,4): " +
                        fmt(devine + .4 * (weight - devine), 1) + " kg" : "Nessun eccesso rispetto al peso calcolato.";
                return "Devine: " + fmt(devine, 1) + " kg\n" + adjusted;
            }
            default: throw invalid("Calcolatore non disponibile.");
        }
    }
}
