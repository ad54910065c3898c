/*
 * Reads a user's chat message to pick a search topic and to track a fever conversation across
 * turns. extract normalizes the text and decides whether it is about fever, a follow-up to the
 * previous subject or a new topic, updating the caller's State. tokens gives the content words
 * used by both extract and relevance. relevance scores a source title and scope against the chosen
 * topic, and feverText builds the reply from the fever State. capabilities separately spots
 * questions about what the app can do offline.
 */
package it.fentevel.app;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class MedicalTopic {
  static final String FEVER = "febbre";

  /**
   * Words that tokens drops; they are matched against normalized, accent-free lower-case text.
   */
  private static final Set<String> STOP = new HashSet<>(Arrays.asList(
      ("a ad al alla alle allo agli ai con da dal dalla dei del della delle degli di e ed gli ha ho i il in la le lo "
          + "mi nel nella negli per piu si sono su sui sul sulla un una uno che come cosa quali quale posso cercare "
          + "cerca informazioni fonti sapere vorrei cos sento medico faccio fare devo dovrei serve potrebbe giorni "
          + "giorno ore gradi sto se quando pure anche mi mio mia grazie puo puoi dalla circa dottore")
          .split(" ")));
  /** Openers of a follow-up that asks what to do next about the previous subject. */
  private static final String NEXT = "^(cosa |che faccio|sento |devo |e adesso|e ora|approfondisci|altre fonti|"
      + "puoi approfondire).*";
  /**
   * Captures the amount and the unit in phrases such as "da tre giorni" or "da 48 ore", with at
   * most three digits.
   */
  private static final Pattern DURATION = Pattern.compile(
      "\\bda\\s+(un[oa]?|due|tre|quattro|cinque|[0-9]{1,3})\\s+(giorno|giorni|ore|ora)\\b");
  /**
   * Accepts only 35 to 42 degrees with one optional decimal, either after a, febbre or temperatura
   * (optionally followed by di) or before a degree sign or gradi.
   */
  private static final Pattern TEMP = Pattern.compile(
      "\\b(?:(?:a|febbre|temperatura)\\s*(?:di\\s*)?(3[5-9]|4[0-2])([.,][0-9])?\\b|"
          + "(3[5-9]|4[0-2])([.,][0-9])?\\s*(?:°\\s*c?|gradi\\b))");

  /**
   * Carries the conversation between calls to extract; an empty subject means there is no topic
   * yet.
   */
  static final class State {
    String subject = "";
    String temperature = "";
    String duration = "";
    boolean pediatric;

    void clear() {
      subject = "";
      temperature = "";
      duration = "";
      pediatric = false;
    }
  }

  /**
   * NFD splits accented letters and the mark removal drops the accents, so "più" becomes "piu" and
   * matches the STOP entries and the patterns.
   */
  static String normalize(String value) {
    return Normalizer.normalize(value, Normalizer.Form.NFD)
        .replaceAll("\\p{M}+", "")
        .toLowerCase(Locale.ROOT);
  }

  static boolean capabilities(String value) {
    String normal = normalize(value)
        .replaceAll("[^a-z0-9 ]", " ")
        .replaceAll("\\s+", " ")
        .trim();
    // "Cosa puoi fare offline?" becomes "cosa puoi fare offline" and matches the first pattern; a
    // mention of offline counts only together with a word such as strumenti or fare.
    return normal.matches("(?:che )?cosa (?:puoi|sai) fare(?: offline| senza (?:rete|internet|connessione))?")
        || (normal.matches(".*\\b(?:offline|senza (?:rete|internet|connessione))\\b.*")
            && normal.matches(".*\\b(?:strumenti|funzioni|fare|offri|disponibil[ei])\\b.*"))
        || normal.matches("(?:come funzioni|aiuto con l app|modalita offline|"
            + "(?:quali )?strumenti (?:sono )?disponibili)");
  }

  static String extract(String value, State state) {
    String normal = normalize(value);
    boolean followUp = normal.matches(
        "^(e |e invece |approfondisci|puoi approfondire|altre fonti|cosa (devo |posso |dovrei )?(fare|faccio)|"
            + "che faccio|sento il medico|devo (chiamare|contattare)|e adesso|e ora|puoi aiutarmi).*");
    boolean notFever = normal.matches(
        ".*\\b(febbre da fieno|senza febbre|non ho (piu )?(la )?febbre|febbre gialla|febbre (da )?west nile)\\b.*");
    // Negated or unrelated fevers such as "senza febbre" or "febbre gialla" never enter the fever
    // branch.
    boolean fever = !notFever && normal.matches(".*\\b(febbre|febbrile|febbricola)\\b.*");
    // A fever follow-up stays on fever when it gives a temperature, a duration or an age, has no
    // content words or asks what to do next; one naming another complaint starts a new subject.
    boolean feverDetail = TEMP.matcher(normal).find() || DURATION.matcher(normal).find()
        || normal.matches(".*\\b(bambin[oa]|neonat[oa]|figli[oa]|lattante|adulto|adulta)\\b.*")
        || tokens(value).isEmpty() || normal.matches(NEXT);
    if (!notFever && (fever || (followUp && feverDetail && FEVER.equals(state.subject)))) {
      // Switching to fever from another subject clears the old details; staying on fever keeps the
      // earlier temperature and duration unless the new message gives new ones.
      if (!FEVER.equals(state.subject)) state.clear();
      state.subject = FEVER;
      // Once set, the pediatric flag stays for later turns until a message mentions an adult.
      state.pediatric |= normal.matches(
          ".*\\b(bambin[oa]|neonat[oa]|figli[oa]|lattante)\\b.*");
      if (normal.matches(".*\\b(adulto|adulta)\\b.*")) state.pediatric = false;
      Matcher duration = DURATION.matcher(normal);
      if (duration.find()) {
        state.duration = duration.group(1) + " " + duration.group(2);
      }
      Matcher temperature = TEMP.matcher(normal);
      if (temperature.find()) {
        // Groups 1-2 match "febbre a 38,5", groups 3-4 match "38,5 °C".
        int whole = temperature.group(1) != null ? 1 : 3;
        String decimal = temperature.group(whole + 1);
        // "ho la febbre a 38.5" gives "38,5 °C": group 1 is "38" and group 2 is ".5", with the dot
        // turned into a comma.
        state.temperature = temperature.group(whole)
            + (decimal == null ? "" : decimal.replace('.', ',')) + " °C";
      }
      return FEVER;
    }
    String topic = String.join(" ", tokens(value));
    // A follow-up keeps the previous subject when it has no content words of its own or opens by
    // asking what to do next.
    if (!notFever && followUp && !state.subject.isEmpty()
        && (topic.isEmpty() || normal.matches(NEXT))) {
      return state.subject;
    }
    // Anything else starts a new subject; "mal di testa da tre giorni" becomes "mal testa tre".
    state.clear();
    state.subject = topic;
    return topic;
  }

  static List<String> tokens(String value) {
    LinkedHashSet<String> unique = new LinkedHashSet<>();
    for (String token : normalize(value).split("[^\\p{L}\\p{N}]+")) {
      // Skips single characters, pure numbers and STOP words; the LinkedHashSet keeps first-seen
      // order and drops repeats.
      if (token.length() <= 1 || token.matches("[0-9]+") || STOP.contains(token)) continue;
      unique.add(token);
    }
    return new ArrayList<>(unique);
  }

  static String feverText(State state) {
    String header = "Hai chiesto della febbre"
        + (state.temperature.isEmpty() ? "" : " a " + state.temperature)
        + (state.duration.isEmpty() ? "" : " da " + state.duration) + ".";
    // The pediatric flag selects the child guidance; otherwise the adult text is returned, which
    // still asks for a child's age.
    if (state.pediatric) {
      return header + " Nei bambini conta anche l’età. La scheda NHS spiega quando chiedere assistenza. "
          + "Per un lattante sotto i tre mesi con 38 °C o più è indicata una valutazione urgente.";
    }
    return header + " Se riguarda un adulto, MedlinePlus consiglia di contattare il medico quando la febbre dura "
        + "oltre 48–72 ore. Se dura già da tre giorni o peggiora, contatta oggi il medico o la continuità "
        + "assistenziale. Se compaiono difficoltà respiratorie, confusione o difficoltà a svegliarsi, chiedi subito "
        + "assistenza di emergenza. Se riguarda un bambino, indicane l’età.";
  }

  static int relevance(String query, String title, String scope) {
    String normalizedTitle = normalize(title);
    String normalizedScope = normalize(scope);
    // For the fever topic, adult fever titles score 100, a bare fever title scores 80, and a title
    // or scope that merely contains the word scores 5; other titles fall through to the token
    // count below.
    if (FEVER.equals(query)) {
      if (normalizedTitle.contains("fever in adults")
          || normalizedTitle.contains("febbre negli adulti")
          || normalizedTitle.contains("fever) in adults")) return 100;
      if (normalizedTitle.equals("fever") || normalizedTitle.equals(FEVER)) return 80;
      if (normalizedTitle.contains(FEVER) || normalizedTitle.contains("fever")
          || normalizedScope.contains(FEVER)) return 5;
    }
    // Each query token adds 4 when it is found in the title, or else 1 when it is found in the
    // scope; "mal testa" against the title "Mal di testa" scores 8.
    int score = 0;
    for (String token : tokens(query)) {
      if (normalizedTitle.contains(token)) score += 4;
      else if (normalizedScope.contains(token)) score += 1;
    }
    return score;
  }
}
