/*
 * Stores the chosen interface language and returns hardcoded notification and dialog text in it.
 * set saves a code to private preferences. lang resolves that code, turning "system" into the
 * device language and any unsupported code into English. t calls lang on each lookup and picks one
 * of six literals for the key.
 */
package com.eltetix.nutrition.coach;

import android.content.Context;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

final class UiLocale {
    /**
     * These codes match the cases in pick; any other code resolves to English.
     */
    private static final Set<String> SUPPORTED = new HashSet<>(Arrays.asList("en","pap","sv","da","nl","es"));

    static void set(Context c, String code) {
        // Null or blank becomes "system"; other values are saved unchecked, because lang filters
        // them on read.
        String safe = code == null || code.isBlank() ? "system" : code;
        c.getSharedPreferences("twj-i18n", Context.MODE_PRIVATE).edit().putString("language", safe).apply();
    }

    static String lang(Context c) {
        // Falls back to "system" when nothing has been saved.
        String saved = c.getSharedPreferences("twj-i18n", Context.MODE_PRIVATE).getString("language", "system");
        if ("system".equals(saved)) {
            // A Spanish device gives "es", which is kept; a German device gives "de", which
            // becomes "en".
            saved = Locale.getDefault().getLanguage().toLowerCase(Locale.ROOT);
            if (!SUPPORTED.contains(saved)) saved = "en";
        }
        // Catches unchecked codes saved by set, so a stored "fr" returns "en".
        return SUPPORTED.contains(saved) ? saved : "en";
    }

    /**
     * Each call in t must pass its texts in the order en, pap, sv, da, nl, es; "en" and any other
     * unmatched code fall to the default.
     */
    private static String pick(String code, String en, String pap, String sv, String da, String nl, String es) {
        switch (code) { case "pap": return pap; case "sv": return sv; case "da": return da; case "nl": return nl; case "es": return es; default: return en; }
    }

    /**
     * Preferences are read on every call, so a language saved through set applies to the next
     * lookup.
     */
    static String t(Context c, String key) {
        String code = lang(c);
        switch (key) {
            case "weigh_title": return pick(code,"Weekly weigh-in","Pesamentu semanal","Veckovis invägning","Ugentlig vejning","Wekelijkse weging","Pesaje semanal");
            case "weigh_body": return pick(code,"A scheduled client weigh-in is due. Open TWJ to review.","Tin un pesamentu di klient programá. Habri TWJ pa revisá.","En planerad klientinvägning ska göras. Öppna TWJ för att granska.","En planlagt klientvejning skal gennemføres. Åbn TWJ for at gennemgå.","Een geplande cliëntweging is aan de beurt. Open TWJ om te bekijken.","Hay un pesaje programado de cliente. Abre TWJ para revisarlo.");
            case "update_title": return pick(code,"TWJ update available","Aktualisashon TWJ disponibel","TWJ-uppdatering finns","TWJ-opdatering tilgængelig","TWJ-update beschikbaar","Actualización TWJ disponible");
            case "update_body": return pick(code,"Open TWJ to install the latest version.","Habri TWJ pa instalá e vershon mas nobo.","Öppna TWJ för att installera senaste versionen.","Åbn TWJ for at installere den nyeste version.","Open TWJ om de nieuwste versie te installeren.","Abre TWJ para instalar la última versión.");
            case "none": return pick(code,"No newer published update.","No tin aktualisashon mas nobo.","Ingen nyare uppdatering.","Ingen nyere opdatering.","Geen nieuwere update.","No hay una actualización más nueva.");
            case "latest": return pick(code,"You have the latest published version.","Bo tin e vershon mas nobo.","Du har den senaste versionen.","Du har den seneste version.","Je hebt de nieuwste versie.","Tienes la última versión.");
            case "close_app": return pick(code,"Close TWJ Nutrition Coach?","Sera TWJ Nutrition Coach?","Stäng TWJ Nutrition Coach?","Luk TWJ Nutrition Coach?","TWJ Nutrition Coach sluiten?","¿Cerrar TWJ Nutrition Coach?");
            case "close": return pick(code,"Close","Sera","Stäng","Luk","Sluiten","Cerrar");
            case "stay": return pick(code,"Stay","Keda","Stanna","Bliv","Blijven","Quedarme");
            // The %s placeholder is filled by the caller, so each translation keeps exactly one.
            case "available": return pick(code,"Update %s is available. Tap Install update.","Aktualisashon %s ta disponibel. Primi Instalá aktualisashon.","Uppdatering %s finns. Tryck Installera uppdatering.","Opdatering %s er tilgængelig. Tryk Installer opdatering.","Update %s is beschikbaar. Tik Update installeren.","La actualización %s está disponible. Toca Instalar actualización.");
            case "check_fail": return pick(code,"Could not check updates. Please retry online.","No por kontrolá aktualisashon. Purba atrobe online.","Kunde inte söka efter uppdateringar. Försök igen online.","Kunne ikke tjekke opdateringer. Prøv igen online.","Kon updates niet controleren. Probeer online opnieuw.","No se pudieron comprobar actualizaciones. Inténtalo con conexión.");
            case "downloading": return pick(code,"Downloading and verifying update…","Ta baha i verifiká aktualisashon…","Hämtar och verifierar uppdatering…","Downloader og verificerer opdatering…","Update downloaden en verifiëren…","Descargando y verificando actualización…");
            case "verify_fail": return pick(code,"Update could not be verified. Nothing was installed.","No por verifiká aktualisashon. Nada a wordu instalá.","Uppdateringen kunde inte verifieras. Inget installerades.","Opdateringen kunne ikke verificeres. Intet blev installeret.","Update kon niet worden geverifieerd. Niets is geïnstalleerd.","No se pudo verificar la actualización. No se instaló nada.");
            case "allow": return pick(code,"Allow updates from TWJ, return here and tap Install update.","Permití aktualisashon for di TWJ, bolbe aki i primi Instalá aktualisashon.","Tillåt uppdateringar från TWJ, gå tillbaka och tryck Installera uppdatering.","Tillad opdateringer fra TWJ, gå tilbage og tryk Installer opdatering.","Sta updates van TWJ toe, ga terug en tik Update installeren.","Permite actualizaciones de TWJ, vuelve y toca Instalar actualización.");
            case "channel": return pick(code,"Coaching reminders and updates","Recordatorionan i aktualisashonnan di coaching","Coachpåminnelser och uppdateringar","Coachingpåmindelser og opdateringer","Coachherinneringen en updates","Recordatorios y actualizaciones de coaching");
            case "session": return pick(code,"Secure session storage unavailable. Sign in again after closing.","Almacenamentu sigur no ta disponibel. Drenta atrobe despues di sera.","Säker sessionslagring saknas. Logga in igen efter stängning.","Sikker sessionslagring er ikke tilgængelig. Log ind igen efter lukning.","Veilige sessieopslag is niet beschikbaar. Log opnieuw in na sluiten.","El almacenamiento seguro no está disponible. Inicia sesión de nuevo tras cerrar.");
            case "widget": return pick(code,"Long-press your Android home screen, choose Widgets, then TWJ Fasting.","Tene bo dede riba Home, skohe Widgets, despues TWJ Fasting.","Håll in hemskärmen, välj Widgets och sedan TWJ Fasting.","Hold på startskærmen, vælg Widgets og derefter TWJ Fasting.","Houd het startscherm ingedrukt, kies Widgets en daarna TWJ Fasting.","Mantén pulsada la pantalla de inicio, elige Widgets y luego TWJ Fasting.");
            // Unknown keys return the key itself, so a misspelled key shows up as raw text instead
            // of throwing.
            default: return key;
        }
    }
}
