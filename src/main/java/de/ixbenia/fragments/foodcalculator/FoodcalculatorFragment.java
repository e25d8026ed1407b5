/*
 * Runs a feed calculator on Android as one fragment that swaps its own content through four
 * screens: a questionnaire of nested sliders, an optional pick among two or three suggested feeds,
 * a result screen, and a weight estimate from body length and chest girth. Slider listeners record
 * the chosen path in selectionX, selectionY, selectionZ and selectionJ. foodSelection maps that
 * path to a Result and possibly to altResult and thirdResult. showResults scales the chosen Result
 * by gewicht to daily, monthly and per-sack figures. Every screen shares the fields gewicht,
 * result and the selection indices. CURRENT_PAGE records the visible screen so backPressed can
 * rebuild the previous one, and the preferred horse stored in SharedPreferences supplies the name,
 * image and starting weight.
 */
package de.ixbenia.fragments.foodcalculator;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.ixbenia.R;
import de.ixbenia.IxbeNia;
import de.ixbenia.fragments.BaseFragment;
import de.ixbenia.model.Horse;
import de.ixbenia.model.manager.HorseManager;
import de.ixbenia.utils.ExtendedRangeSliderView;
import de.ixbenia.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * All screen state lives in instance fields, and screens are swapped by replacing the root view's
 * children rather than by separate fragments, so values such as result, gewicht and the selection
 * indices carry over from one screen to the next.
 */
public class FoodcalculatorFragment extends BaseFragment {


	/**
	 * Page ids kept in CURRENT_PAGE. backPressed switches on the literals 0 to 3, so these four
	 * values must stay 0, 1, 2 and 3 in this order.
	 */
	static int PAGE_INPUT = 0;
	static int PAGE_FOOD_SELECTION = 1;
	static int PAGE_WEIGHT_RESULT = 2;
	static int PAGE_CALC_WEIGHT = 3;

	/**
	 * Each initialize…View method sets this when it shows its screen, and backPressed reads it to
	 * decide which screen comes back.
	 */
	private int CURRENT_PAGE = PAGE_INPUT;

	/**
	 * Holds one of the four PAGE_ values, telling a caller which of the screens is currently
	 * shown.
	 */
	public int getCURRENT_PAGE() {
		return CURRENT_PAGE;
	}

	// Feeding every day for initial view
	static double Feeding_Every_Day = 30;

	// PegusNaturalSenior
	static double Futtermenge_KauproblemePegusNaturalSenior = 1.35;
	/**
	 * Each Sack_ value is the kg in one sack and is the divisor in showResults. For example, 202.5
	 * kg a month over a 15 kg sack is 13.5, shown as 14. The Futtermenge_ value above each one is
	 * kg of feed per 100 kg body weight per day, as the formula comment in foodSelection states.
	 */
	static int Sack_PegusNaturalSenior = 15;

	// PegusNaturalWiesencobs
	static double Futtermenge_HeuersatzPegusNaturalWiesencobs = 1.35;
	static int Sack_PegusNaturalWiesencobs = 25;

	// PegusNaturalLuzernecobs
	static double Futtermenge_SportZuchtPegusnaturalLuzernecobs = .65;
	static int Sack_PegusNaturalLuzernecobs = 25;

	// PegusPowerCobs
	static double Futtermenge_AusdauerPegusPowerCobs = .3;
	static int Sack_PegusPowerCobs = 20;

	// PegusNaturalMash
	static double Futtermenge_GetreideMashPegusNaturalMash = .15;
	static int Sack_PegusNaturalMash = 15;

	// PegusClassicMash
	static double Futtermenge_GetreidefreiMashPegusClassicMash = .15;
	static int Sack_PegusClassicMash = 20;

	// PegusClassicPellet
	static double Futtermenge_FreizeitPegusClassicPellet = .5;
	static int Sack_PegusClassicPellet = 30;

	// PegusClassicMuesli
	static double Futtermenge_FreizeitPegusClassicMuesli = .5;
	static int Sack_PegusClassicMuesli = 20;

	// PegusClassicExtra
	static double Futtermenge_FreizeitPegusClassicExtra = .5;
	static int Sack_PegusClassicExtra = 30;

	// PegusNaturalMuesli
	static double Futtermenge_FreizeitPegusNaturalMuesli = .5;
	static int Sack_PegusNaturalMuesli = 20;

	// PegusPowerPlus
	static double Futtermenge_HochleistungPegusPowerPlus = 1;
	static int Sack_PegusPowerPlus = 30;

	// PegusPowerPellet
	static double Futtermenge_SportPegusPowerPellet = 1;
	static int Sack_PegusPowerPellet = 30;

	// PegusPowerMuesli
	static double Futtermenge_SportPegusPowerMuesli = 1;
	static int Sack_PegusPowerMuesli = 20;

	// PegusBreedPlus8Monate
	static double Futtermenge_StutePegusBreedPlus8Monate = .6;
	/**
	 * Shared by the breeding-mare and foal entries for the same feed: the lactating amount and one
	 * foal amount below have no sack constant of their own and reuse this one in foodSelection.
	 */
	static int Sack_PegusBreedPlus = 30;

	// PegusBreedPlusLaktierend
	static double Futtermenge_StutePegusBreedPlusLaktierend = 1;

	// PegusBreedJunior
	static double Futtermenge_FohlenPegusBreedJunior = 1;
	/**
	 * The foal amounts that follow reuse sack sizes declared higher up for the same feeds, so
	 * changing a sack size there also changes the foal results.
	 */
	static int Sack_PegusBreedJunior = 25;

	// PegusPowerPellet
	static double Futtermenge_FohlenPegusPowerPellet = .5;

	// PegusBreedPlus
	static double Futtermenge_FohlenPegusBreedPlus = .6;

	// PegusPowerMuesli
	static double Futtermenge_FohlenPegusPowerMueslie = .5;

	// PegusMineral
	static double Futtermenge_PegusMineral = .025;
	/**
	 * An Eimer_ value stands where a sack size would in showResults, which switches the unit word
	 * by title. Example at 500 kg: 0.025 times 5 is 0.125 kg a day, shown as 125 g; 3.75 kg a
	 * month, shown as 3.8 kg; 0.375 of a 10 kg unit, shown as 1 Eimer.
	 */
	static int Eimer_PegusMineral = 10;

	// PegusMultivitamin
	static double Futtermenge_PegusMultivitamin = .006;
	/**
	 * Example at 500 kg: 0.006 times 5 is 0.03 kg a day, shown as 30 g; 0.9 kg a month; 0.9
	 * divided by 3 is 0.3, which rounds up to 1 Eimer.
	 */
	static int Eimer_PegusMultivitamin = 3;

	// URLS
	public final static String PEGUS_NATURAL_SENIOR_URL = "/pferde-genesung-sresssituationen/pegus-natural-senior-p5585892/pegus-natural-senior-pferdefutter-15-kg-5583296?utm_source=mobileapp_reiter&utm_medium=partner_advertorial&utm_campaign=pegus-fumi&utm_content=cta_button";
	/**
	 * Each _URL value is a path plus query string that the buy button appends to baseUrl. It has
	 * to start with a slash because baseUrl has none at its end.
	 */
	public final static String PEGUS_NATURAL_WIESENCOBS_URL = "/pferde-genesung-sresssituationen/pegus-natural-wiesencobs-p5584428/pegus-natural-wiesencobs-pferdefutter-25-5581948?utm_source=mobileapp_reiter&utm_medium=partner_advertorial&utm_campaign=pegus-fumi&utm_content=cta_button";
	public final static String PEGUS_NATURAL_LUZERNECOBS_URL = "/sportpferde/pegus-natural-luzernecobs-p5584435/pegus-natural-luzernecobs-pferdefutter-2-5581955?utm_source=mobileapp_reiter&utm_medium=partner_advertorial&utm_campaign=pegus-fumi&utm_content=cta_button";
	public final static String PEGUS_POWER_COBS_URL = "/einzelfutter-getreide-pferde/pegus-power-cobs-p5588098/pegus-power-cobs-pferdefutter-20-kg-sack-5583327?utm_source=mobileapp_reiter&utm_medium=partner_advertorial&utm_campaign=pegus-fumi&utm_content=cta_button";
	public final static String PEGUS_NATURAL_MASH_URL = "/pferde-genesung-sresssituationen/pegus-natural-mash-p5578782/pegus-natural-mash-pferdefutter-15-kg-sa-5538822?utm_source=mobileapp_reiter&utm_medium=partner_advertorial&utm_campaign=pegus-fumi&utm_content=cta_button";
	public final static String PEGUS_CLASSIC_MASH_URL = "/pferde-genesung-sresssituationen/pegus-classic-mash-p5586737/pegus-classic-mash-pferdefutter-20-kg-sa-5583348?utm_source=mobileapp_reiter&utm_medium=partner_advertorial&utm_campaign=pegus-fumi&utm_content=cta_button";
	public final static String PEGUS_CLASSIC_PELLET_URL = "/freizeitpferde/pegus-classic-pellet-p5583840/pegus-classic-pellet-pferdefutter-30-kg-5581942?utm_source=mobileapp_reiter&utm_medium=partner_advertorial&utm_campaign=pegus-fumi&utm_content=cta_button";
	public final static String PEGUS_CLASSIC_MÜSLI_URL = "/freizeitpferde/pegus-classic-muesli-p5583221/pegus-classic-muesli-pferdefutter-20-kg-s-5581936?utm_source=mobileapp_reiter&utm_medium=partner_advertorial&utm_campaign=pegus-fumi&utm_content=cta_button";
	public final static String PEGUS_CLASSIC_EXTRA_URL = "/freizeitpferde/pegus-classic-extra-p5587252/pegus-classic-extra-pferdefutter-30-kg-s-5583356?utm_source=mobileapp_reiter&utm_medium=partner_advertorial&utm_campaign=pegus-fumi&utm_content=cta_button";
	public final static String PEGUS_NATURAL_MÜSLI_URL = "/freizeitpferde/pegus-natural-muesli-p5586478/pegus-natural-muesli-pferdefutter-20-kg-s-5583304?utm_source=mobileapp_reiter&utm_medium=partner_advertorial&utm_campaign=pegus-fumi&utm_content=cta_button";
	public final static String PEGUS_POWER_PLUS_URL = "/sportpferde/pegus-power-plus-p5589045/pegus-power-plus-pferdefutter-30-kg-sack-5583341?utm_source=mobileapp_reiter&utm_medium=partner_advertorial&utm_campaign=pegus-fumi&utm_content=cta_button";
	public final static String PEGUS_POWER_PELLET_URL = "/sportpferde/pegus-power-pellet-p5587970/pegus-power-pellet-pferdefutter-30-kg-sa-5583321?utm_source=mobileapp_reiter&utm_medium=partner_advertorial&utm_campaign=pegus-fumi&utm_content=cta_button";
	public final static String PEGUS_POWER_MÜSLI_URL = "/sportpferde/pegus-power-muesli-p5587620/pegus-power-muesli-pferdefutter-20-kg-sac-5583313?utm_source=mobileapp_reiter&utm_medium=partner_advertorial&utm_campaign=pegus-fumi&utm_content=cta_button";
	public final static String PEGUS_BREED_JUNIOR_URL = "/zuchtpferde-fohlen/pegus-breed-junior-p5580008/pegus-breed-junior-fohlenfutter-25-kg-sa-5581930?utm_source=mobileapp_reiter&utm_medium=partner_advertorial&utm_campaign=pegus-fumi&utm_content=cta_button";
	public final static String PEGUS_BREED_PLUS_URL = "/zuchtpferde-fohlen/pegus-breed-plus-p5579999/pegus-breed-plus-pferdefutter-30-kg-sack-5581924?utm_source=mobileapp_reiter&utm_medium=partner_advertorial&utm_campaign=pegus-fumi&utm_content=cta_button";
	public final static String PEGUS_MINERAL_URL = "/mineralfutter-pferde/pegus-mineral-p5540426/pegus-mineral-pferdefutter-10-kg-eimer-5538803?utm_source=mobileapp_reiter&utm_medium=partner_advertorial&utm_campaign=pegus-fumi&utm_content=cta_button";
	public final static String PEGUS_MULTIVITAMIN_URL = "/supplements-pferde/pegus-multivitamin-p5560387/pegus-multivitamin-fuer-pferde-3-kg-eimer-5538811?utm_source=mobileapp_reiter&utm_medium=partner_advertorial&utm_campaign=pegus-fumi&utm_content=cta_button";

	// Title
	public final static String PEGUS_NATURAL_SENIOR_TITLE = "Pegus Natural Senior";
	/**
	 * Titles are the headings on the selection and result screens. showResults compares the
	 * mineral and multivitamin titles with == against string literals to choose the bucket unit.
	 * That works because compile-time constant strings and equal literals are the same interned
	 * object, so changing one of those titles without the literal there turns its unit back into
	 * sacks.
	 */
	public final static String PEGUS_NATURAL_WIESENCOBS_TITLE = "Pegus Natural Wiesencobs";
	public final static String PEGUS_NATURAL_LUZERNECOBS_TITLE = "Pegus Natural Luzernecobs";
	public final static String PEGUS_POWER_COBS_TITLE = "Pegus Power Cobs";
	public final static String PEGUS_NATURAL_MASH_TITLE = "Pegus Natural Mash";
	public final static String PEGUS_CLASSIC_MASH_TITLE = "Pegus Classic Mash";
	public final static String PEGUS_CLASSIC_PELLET_TITLE = "Pegus Classic Pellet";
	public final static String PEGUS_CLASSIC_MÜSLI_TITLE = "Pegus Classic M\u00fcsli";
	public final static String PEGUS_CLASSIC_EXTRA_TITLE = "Pegus Classic Extra";
	public final static String PEGUS_NATURAL_MÜSLI_TITLE = "Pegus Natural M\u00fcsli";
	public final static String PEGUS_POWER_PLUS_TITLE = "Pegus Power Plus = Pegus Breed Plus";
	public final static String PEGUS_POWER_PELLET_TITLE = "Pegus Power Pellet";
	public final static String PEGUS_POWER_MÜSLI_TITLE = "Pegus Power M\u00fcsli";
	public final static String PEGUS_BREED_JUNIOR_TITLE = "Pegus Breed Junior";
	public final static String PEGUS_BREED_PLUS_TITLE = "Pegus Breed Plus";
	public final static String PEGUS_MINERAL_TITLE = "Pegus Mineral";
	public final static String PEGUS_MULTIVITAMIN_TITLE = "Pegus Multivitamin";

	// Description
	public final static String PEGUS_NATURAL_SENIOR_DESCR = "Wiesenfasern als Grundfutterersatz \n"
			+ "\u2022 Naturbelassene Wiesenfasern von besten, artenreichen Naturwiesen \n"
			+ "\u2022 Rohfaserreich mit guter Strukturwirkung\n"
			+ "\u2022 Zur vollst\u00e4ndigen Abdeckung des Rohfaserbedarfs von alten Pferden und Pferden mit Kauproblemen";
	public final static String PEGUS_NATURAL_WIESENCOBS_DESCR = "Heucobs als Grundfutterersatz \n"
			+ "\u2022  Bester Wiesenaufwuchs von vielerlei Gr\u00e4sern und Kr\u00e4utern\n"
			+ "\u2022  Hohe Rohfasergehalte unterst\u00fctzen die Verdauung und Kaut\u00e4tigkeit";
	public final static String PEGUS_NATURAL_LUZERNECOBS_DESCR = "Energie- und proteinreiche Grundfuttererg\u00e4nzung f\u00fcr Sport- und Zuchtpferde \n"
			+ "\u2022 Deckt den erh\u00f6hten Energie- und Eiwei\u00dfbedarf bei Sport- und Zuchtpferden \n"
			+ "\u2022 Geringe Zucker- und St\u00e4rkegehalte unterst\u00fctzen eine gesunde Darmflora \n"
			+ "\u2022 Hohe Rohfasergehalte unterst\u00fctzen die Kaut\u00e4tigkeit";
	public final static String PEGUS_POWER_COBS_DESCR = "Maiscobs als energiereiche Grundfuttererg\u00e4nzung \n"
			+ "\u2022 Hochenergetische Versorgung durch hohen Energie- und reduzierten Eiwei\u00dfgehalt \n"
			+ "\u2022 Langsame und stetige Freisetzung der Energie \n"
			+ "\u2022 Hohe Rohfasergehalte unterst\u00fctzen die Darmflora";
	public final static String PEGUS_NATURAL_MASH_DESCR = "Getreide- und melassefreies Aufbaufutter \n"
			+ "\u2022 Hochverdaulich durch niedrigen Zucker- und St\u00e4rkegehalt \n"
			+ "\u2022 Leinsamen und Trockenapfel unterst\u00fctzen die Regeneration der Darmflor \n"
			+ "\u2022 Warmluftgetrocknete Gr\u00e4ser beg\u00fcnstigen die Bildung einer gesunden Darmflora";
	public final static String PEGUS_CLASSIC_MASH_DESCR = "Melassefreies Aufbaufutter \n"
			+ "\u2022 Leicht verdaulich und schmackhaft durch naturbelassene Inhaltsstoffe \n"
			+ "\u2022 Leinsamen und Trockenapfel unterst\u00fctzen die Regeneration der Darmflora \n"
			+ "\u2022 Hohe Rohfasergehalte beg\u00fcnstigen die Bildung einer gesunden Darmflora";
	public final static String PEGUS_CLASSIC_PELLET_DESCR = "Haferfreies Pelletfutter f\u00fcr Pferde und Ponys bei mittlerer Beanspruchung \n"
			+ "\u2022 Mit allen wichtigen N\u00e4hr-, Mineralstoffen und Vitaminen \n"
			+ "\u2022 Ausgewogenes Eiwei\u00df- und Energieverh\u00e4ltnis \n"
			+ "\u2022 Gut verdaulich durch thermischen Aufschluss";
	public final static String PEGUS_CLASSIC_MÜSLI_DESCR = "Haferfreie M\u00fcslimischung f\u00fcr Pferde und Ponys bei mittlerer Beanspruchung \n"
			+ "\u2022 Kombination aus thermisch aufgeschlossenen und naturbelassenem Getreide \n"
			+ "\u2022 Apfeltrester und Leinschrot unterst\u00fctzt die Verdauung \n"
			+ "\u2022 Schmackhaft durch Zugabe von Aroma\u00f6len";
	public final static String PEGUS_CLASSIC_EXTRA_DESCR = "Vollwertiges Erg\u00e4nzungsfuttermittel f\u00fcr Pferde und Ponys bei mittlerer Beanspruchung \n"
			+ "\u2022 Haferfrei \n"
			+ "\u2022 Deckt die Grundversorgung \n"
			+ "\u2022 Gute Verdaulichkeit";
	public final static String PEGUS_NATURAL_MÜSLI_DESCR = "Getreide- und melassefreies M\u00fcsli \n"
			+ "\u2022 Hochverdaulich durch niedrigen Zucker- und St\u00e4rkegehalt \n"
			+ "\u2022 Warmluftgetrocknete Gr\u00e4ser unterst\u00fctzen eine gesunde Darmflora \n"
			+ "\u2022 Energiereich durch \u00d6lzusatz";
	public final static String PEGUS_POWER_PLUS_DESCR = "Haferfreies Pelletfutter mit konzentriertem Energie- und Eiwei\u00dfgehalt f\u00fcr Sportpferde \n"
			+ "\u2022 Schnelle und kontinuierliche Energieverf\u00fcgbarkeit durch thermischen Aufschluss \n"
			+ "\u2022 Zus\u00e4tzliche Aminos\u00e4uren f\u00fcr verbesserten Muskelaufbau \n"
			+ "\u2022 Hoher Vitamin E-Gehalt unterst\u00fctzt die Leistungsf\u00e4higkeit deines Pferdes";
	public final static String PEGUS_POWER_PELLET_DESCR = "Hochenergetisches Pelletfutter f\u00fcr Sportpferde \n"
			+ "\u2022 Schnelle Energieverf\u00fcgbarkeit durch thermischen Aufschluss \n"
			+ "\u2022 Zus\u00e4tzliche Aminos\u00e4uren f\u00fcr verbesserten Muskelaufbau \n"
			+ "\u2022 Hoher Vitamin E-Gehalt unterst\u00fctzt die Leistungsf\u00e4higkeit des Pferdes";
	public final static String PEGUS_POWER_MÜSLI_DESCR = "Hochenergetisches, haferfreies M\u00fcsli f\u00fcr Sportpferde \n"
			+ "\u2022 Hoher Anteil an geflocktem Getreide \n"
			+ "\u2022 Zus\u00e4tzliche Aminos\u00e4uren f\u00fcr verbesserten Muskelaufbau \n"
			+ "\u2022 Verschiedene Gr\u00e4ser und Kr\u00e4uter unterst\u00fctzen die Kaut\u00e4tigkeit \n"
			+ "\u2022 Energiereich durch \u00d6lzusatz";
	public final static String PEGUS_BREED_JUNIOR_DESCR = "Haferfreies Pelletfutter f\u00fcr gesunde und vitale Fohlen \n"
			+ "\u2022 Hoch verdaulich durch thermischen Aufschluss \n"
			+ "\u2022 F\u00f6rdert Vitalit\u00e4t und eine gesunde Entwicklung \n"
			+ "\u2022 Hoher Leinschrotanteil unterst\u00fctzt die Verdauung";
	public final static String PEGUS_BREED_PLUS_DESCR = "Zuchtpferdefutter mit h\u00f6herem Energie- und Eiwei\u00dfgehalt \n"
			+ "\u2022 Schnelle N\u00e4hrstoffverf\u00fcgbarkeit durch thermischen Aufschluss \n"
			+ "\u2022 Zus\u00e4tzliche Aminos\u00e4uren unterst\u00fctzen eine hohe Milchleistung und Fruchtbarkeit \n"
			+ "\u2022 Hohe Vitamingehalte f\u00f6rdern die Vitalit\u00e4t";
	public final static String PEGUS_MINERAL_DESCR = "Mineralfutter f\u00fcr Pferde und Ponys bei Heurationen oder reduziertem Kraftfuttereinsatz, pelletiert \n"
			+ "\u2022 Getreidefrei und besonders schmackhaft \n"
			+ "\u2022 Versorgt das Pferd bedarfsgerecht mit allen notwendigen Mineralien";
	public final static String PEGUS_MULTIVITAMIN_DESCR = "Hochwertige Vitaminrezeptur f\u00fcr Huf, Haut, Haar und Muskeln \n"
			+ "\u2022 Hohe Gehalte an Mineralstoffen und organischen Spurenelementen \n"
			+ "\u2022 Biotin in maximaler Dosierung \n"
			+ "\u2022 Hoher Vitamin-E- und Magnesiumgehalt";

	/**
	 * Only the results built under selectionX 0 append this text after their description, so it
	 * appears on the result screen for those feeds alone.
	 */
	public final static String PEGUS_HINWEIS_TEXT = "\n\nHinweis: Bekommt ein Pferd nur Raufutter, braucht es zus\u00e4tzlich Mineralien und Vitamine. Pegus Horse Feed empfiehlt: Pegus Mineral oder Pegus Multivitamin\n";

	// Selectables
	LinearLayout heuersatz_wrapper, kauproblem_wrapper, beanspruchung_wrapper, pferdeart_wrapper, alter_wrapper, stadium_wrapper, nutzung_wrapper,
			nutzung_reit_wrapper, getreidefrei_wrapper, ergaenzungsfutter_wrapper, getreidefrei_mash_wrapper;

	// Seekbars
	ExtendedRangeSliderView futter_seekbar, heuersatz_seekbar, kauproblem_seekbar, beanspruchung_seekbar, pferdeart_seekbar, alter_seekbar, stadium_seekbar, nutzung_seekbar, nutzung_reit_seekbar, getreidefrei_seekbar,
			ergaenzungsfutter_seekbar, getreidefrei_mash_seekbar;

	// Textviews and Buttons
	View v;
	/**
	 * These TextViews exist only in the result layout, so showResults may run only after
	 * initializeResultView has looked them up.
	 */
	TextView tagesbedarf, monatsbedarf, sackbedarf, welcomeTextView, resultDescr, resultTitle;

	Button buyButton;
	ImageView horseImageView;
	Button horseWeightMinusButton, horseWeightPlusButton;
	Button calculateWeightPlusButton, calculateWeightMinusButton;
	WeightEditText calculateWeightEditText;
	WeightEditText horseWeightInput;
	Button enterWeightButton;
	TextView calculateWeightButton;

	// LinearLayouts within the Seekbars for choosable options
	LinearLayout futter_options, heuersatz_options, kauproblem_options, beanspruchung_options, pferdeart_options, alter_options, stadium_options,
			nutzung_options, nutzung_reit_options, getreidefrei_options, ergaenzungsfutter_options, getreidefrei_mash_options;

	/**
	 * Horse weight in kg, shared by all screens. initializeWelcomeData sets it from the horse or
	 * to 500; the weight fields, the plus/minus buttons and calculateWeight change it; showResults
	 * scales the feed by gewicht / 100.
	 */
	int gewicht;

	/**
	 * Path through the slider tree: X is the top slider, Y the second level, Z the third and J the
	 * fourth. The listeners write these and foodSelection reads them. They outlive screen changes,
	 * so a rebuilt input screen restores the same choices.
	 */
	int selectionX = 0, selectionY = 0, selectionZ = 0, selectionJ = 0;

	/**
	 * Preferred horse, or null when there are no horses or the stored index lies outside the list.
	 */
	Horse horse;

	// Result Classes
	Result result, altResult, thirdResult;

	// OpenAdditionally
	String baseUrl = "https://www.baywa.de/shop/produkte/futtermittel-tierfutter/pferdefutter";

	// WeightCalculate
	TextView koerperlaenge_textview, brustumfang_textview;
	SeekBar koerperlaenge_seekbar, brustumfang_seekbar;
	Button useCalculatedWeightButton;
	ViewGroup container;

	// FoodSelectionView
	LinearLayout foodselection_first, foodselection_second, foodselection_third;
	TextView foodselection_first_title, foodselection_first_descr, foodselection_second_title, foodselection_second_descr, foodselection_third_title,
			foodselection_third_descr;

	/**
	 * One recommended feed. food is kg per 100 kg body weight per day, feedDaysPerMonth turns a
	 * day into a month, sack is the kg per sack or bucket, title and descr are display text, and
	 * url is the path appended to baseUrl.
	 */
	private class Result {
		double food;
		double feedDaysPerMonth;
		int sack;
		String title;
		String descr;
		String url;

		public Result(double food, double feedDaysPerMonth, int sack, String title, String descr, String url) {
			super();
			this.food = food;
			this.feedDaysPerMonth = feedDaysPerMonth;
			this.sack = sack;
			this.title = title;
			this.descr = descr;
			this.url = url;
		}
	}

	ScrollView foodcalc_scrollview;

	/**
	 * Runs after onCreateView, so welcomeTextView and horseImageView already exist when
	 * initializeWelcomeData fills them at the end.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Lade Pferde, falls noch nicht geladen
		if (HorseManager.getHorses().size() == 0) {
			// loadHorses is called only while the shared list is empty, so a horse list that is
			// already loaded is reused.
			HorseManager.loadHorses();
		}

		// Lade SharedPreferences mit prefHorse
		SharedPreferences settings = getLifecycleActivity().getSharedPreferences("HorsePreferences", Context.MODE_PRIVATE);
		// The default 0 selects the first horse when no preference has been stored yet.
		int prefHorse = settings.getInt("preferred_horse", 0);

		// Falls Pferd noch nicht ausgewählt, wähle erstes aus
		if (prefHorse == -1) {
			// A stored -1 is treated the same as no choice and mapped to the first horse.
			prefHorse = 0;
		}

		// Lade Liste aller Pferde und wähle das bevorzugte Pferd
		List<Horse> list = HorseManager.getHorses();
		// With an empty list or an index past its end, horse stays null, and initializeWelcomeData
		// then falls back to 500 kg, no image and no name.
		if (list.size() > 0 && prefHorse >= 0 && prefHorse < list.size()) {
			horse = list.get(prefHorse);
		}

		initializeWelcomeData();
	}

	/**
	 * Resets gewicht each time it runs, so a weight typed or calculated earlier is dropped. It
	 * runs after a horse is picked in the menu and whenever backPressed rebuilds the input screen.
	 */
	private void initializeWelcomeData() {
		int weight = 500;

		if (horse != null) {
			// A weight of zero or less counts as unknown and keeps the 500 kg default.
			if (horse.getWeight() > 0) weight = horse.getWeight();

			if (horse.getImage() != null) {
				// ImageLoader loads the small version of the horse's image file into the header
				// view.
				ImageLoader.getInstance().displayImage(FileUtils.generateSmallImageFileName(horse.getImage(), true), horseImageView);
			}
		}

		gewicht = weight;

		// Example: with a horse named X the text becomes the resource string followed by " X?";
		// with an empty name the literal " mein Pferd?" is appended instead; with no horse only
		// the resource string is shown.
		String welcomeString = "" + getString(R.string.foodcalculator_welcome);

		if (horse != null) {
			if (!horse.getName().equals("")) {
				welcomeString += " " + horse.getName() + "?";
			} else {
				welcomeString += " mein Pferd?";
			}
		}

		welcomeTextView.setText(welcomeString);
	}

	public void onPause() {
		super.onPause();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with attachToRoot false, because the framework adds the returned view itself; v
		// is later replaced by setCurrentView when other screens are shown.
		v = inflater.inflate(R.layout.food_calculator_fragment, container, false);
		this.container = container;
		// Order matters: initializeViews looks up the views in the freshly inflated v, and
		// initializeInputView then attaches listeners to them and restores their visibility.
		initializeViews();
		initializeInputView();
		setHasOptionsMenu(true);
		return v;
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Adds the horse-selection item that onOptionsItemSelected handles.
		inflater.inflate(R.menu.select_horse_option, menu);
	}

	/**
	 * Opens a single-choice dialog of horse names; choosing one stores it as the preferred horse
	 * and refreshes the welcome header and gewicht.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_select_horse:
			// Erzeuge einen AlertDialog
			AlertDialog.Builder builder = new AlertDialog.Builder(getLifecycleActivity());
			builder.setTitle("W\u00e4hle dein Pferd");

			// Lade alle Pferdenamen in eine Liste namens horseItems
			List<String> horseItems = new ArrayList<String>();
			for (Horse horse : HorseManager.getHorses()) {
				horseItems.add(horse.getName());
			}

			// Lade alle SharedPreferences
			SharedPreferences settings = getLifecycleActivity().getSharedPreferences("HorsePreferences", Context.MODE_PRIVATE);

			// Setze horseItems in den builder und speichere alles was geändert
			// wurde
			builder.setSingleChoiceItems(horseItems.toArray(new String[0]), settings.getInt("preferred_horse", 0), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					SharedPreferences settings = getLifecycleActivity().getSharedPreferences("HorsePreferences", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					// apply writes to disk in the background, while the in-memory preferences and
					// the horse field below change at once, so the screen is updated without
					// waiting for the write.
					editor.putInt("preferred_horse", item);
					editor.apply();

					// Speichere das korrekte Pferd zur späteren Verwendung
					// In Variable horse
					horse = HorseManager.getHorses().get(item);
					// Refreshes the name and image and resets gewicht to the newly chosen horse's
					// weight, or to 500 if it has none.
					initializeWelcomeData();

					dialog.dismiss();
				}
			});

			// Zeige den AlertDialog
			builder.show();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void initializeViews() {
		// Must run on a freshly inflated input layout, as onCreateView and backPressed make sure,
		// because setCurrentView points v at other layouts and these lookups search v.
		heuersatz_wrapper = (LinearLayout) v.findViewById(R.id.heuersatzwrapper);
		kauproblem_wrapper = (LinearLayout) v.findViewById(R.id.kauproblemwrapper);
		beanspruchung_wrapper = (LinearLayout) v.findViewById(R.id.beanspruchungwrapper);
		pferdeart_wrapper = (LinearLayout) v.findViewById(R.id.pferdeartwrapper);
		alter_wrapper = (LinearLayout) v.findViewById(R.id.alterwrapper);
		stadium_wrapper = (LinearLayout) v.findViewById(R.id.stadiumwrapper);
		nutzung_wrapper = (LinearLayout) v.findViewById(R.id.nutzungwrapper);
		nutzung_reit_wrapper = (LinearLayout) v.findViewById(R.id.nutzung_reitwrapper);
		getreidefrei_wrapper = (LinearLayout) v.findViewById(R.id.getreidefreiwrapper);
		ergaenzungsfutter_wrapper = (LinearLayout) v.findViewById(R.id.ergaenzungsfutterwrapper);
		getreidefrei_mash_wrapper = (LinearLayout) v.findViewById(R.id.getreidefrei_mashwrapper);

		horseImageView = (ImageView) v.findViewById(R.id.horse_imageview);
		welcomeTextView = (TextView) v.findViewById(R.id.foodcalc_welcome_textview);
		enterWeightButton = (Button) v.findViewById(R.id.insert_weight_button);

		// Alle SeekBars
		futter_seekbar = (ExtendedRangeSliderView) v.findViewById(R.id.futter_seekbar);
		heuersatz_seekbar = (ExtendedRangeSliderView) v.findViewById(R.id.heuersatz_seekbar);
		kauproblem_seekbar = (ExtendedRangeSliderView) v.findViewById(R.id.kauproblem_seekbar);
		beanspruchung_seekbar = (ExtendedRangeSliderView) v.findViewById(R.id.beanspruchung_seekbar);
		pferdeart_seekbar = (ExtendedRangeSliderView) v.findViewById(R.id.pferdeart_seekbar);
		alter_seekbar = (ExtendedRangeSliderView) v.findViewById(R.id.alter_seekbar);
		stadium_seekbar = (ExtendedRangeSliderView) v.findViewById(R.id.stadium_seekbar);
		nutzung_seekbar = (ExtendedRangeSliderView) v.findViewById(R.id.nutzung_seekbar);
		nutzung_reit_seekbar = (ExtendedRangeSliderView) v.findViewById(R.id.nutzung_reit_seekbar);
		getreidefrei_seekbar = (ExtendedRangeSliderView) v.findViewById(R.id.getreidefrei_seekbar);
		ergaenzungsfutter_seekbar = (ExtendedRangeSliderView) v.findViewById(R.id.ergaenzungsfutter_seekbar);
		getreidefrei_mash_seekbar = (ExtendedRangeSliderView) v.findViewById(R.id.getreidefrei_mash_seekbar);

		// Alle Options
		futter_options = (LinearLayout) v.findViewById(R.id.futter_options);
		heuersatz_options = (LinearLayout) v.findViewById(R.id.heuersatz_options);
		kauproblem_options = (LinearLayout) v.findViewById(R.id.kauproblem_options);
		beanspruchung_options = (LinearLayout) v.findViewById(R.id.beanspruchung_options);
		pferdeart_options = (LinearLayout) v.findViewById(R.id.pferdeart_options);
		alter_options = (LinearLayout) v.findViewById(R.id.alter_options);
		stadium_options = (LinearLayout) v.findViewById(R.id.stadium_options);
		nutzung_options = (LinearLayout) v.findViewById(R.id.nutzung_options);
		nutzung_reit_options = (LinearLayout) v.findViewById(R.id.nutzung_reit_options);
		getreidefrei_options = (LinearLayout) v.findViewById(R.id.getreidefrei_options);
		ergaenzungsfutter_options = (LinearLayout) v.findViewById(R.id.ergaenzungsfutter_options);
		getreidefrei_mash_options = (LinearLayout) v.findViewById(R.id.getreidefrei_mash_options);

		// Alle Optionen in String Arrays laden
		String[] futter_items = getResources().getStringArray(R.array.futter_array);
		// Label texts and their count for every slider come from string array resources rather
		// than from code.
		String[] heuersatz_items = getResources().getStringArray(R.array.heuersatz_array);
		String[] kauproblem_items = getResources().getStringArray(R.array.kauproblem_array);
		String[] beanspruchung_items = getResources().getStringArray(R.array.beanspruchung_array);
		String[] pferdeart_items = getResources().getStringArray(R.array.pferdeart_array);
		String[] alter_items = getResources().getStringArray(R.array.alter_array);
		String[] stadium_items = getResources().getStringArray(R.array.stadium_array);
		String[] nutzung_items = getResources().getStringArray(R.array.nutzung_array);
		String[] nutzung_reit_items = getResources().getStringArray(R.array.nutzung_reit_array);
		String[] getreidefrei_items = getResources().getStringArray(R.array.getreidefrei_array);
		String[] ergaenzungsfutter_items = getResources().getStringArray(R.array.ergaenzungsfutter_array);
		String[] getreidefrei_mash_items = getResources().getStringArray(R.array.getreidefrei_mash_array);

		// Labels are appended to the layout, so each call needs a layout that has just been
		// inflated; a second call on the same one would show every label twice.
		addStringsToLayout(futter_options, futter_items);
		addStringsToLayout(heuersatz_options, heuersatz_items);
		addStringsToLayout(kauproblem_options, kauproblem_items);
		addStringsToLayout(beanspruchung_options, beanspruchung_items);
		addStringsToLayout(pferdeart_options, pferdeart_items);
		addStringsToLayout(alter_options, alter_items);
		addStringsToLayout(stadium_options, stadium_items);
		addStringsToLayout(nutzung_options, nutzung_items);
		addStringsToLayout(nutzung_reit_options, nutzung_reit_items);
		addStringsToLayout(getreidefrei_options, getreidefrei_items);
		addStringsToLayout(ergaenzungsfutter_options, ergaenzungsfutter_items);
		addStringsToLayout(getreidefrei_mash_options, getreidefrei_mash_items);

		foodcalc_scrollview = (ScrollView) v.findViewById(R.id.foodcalc_scrollview);

		// Hides all the conditional wrappers first; initializeInputView then shows only those on
		// the current selection path.
		setAllInvisible();
		recalculateAll();
	}

	/**
	 * Adds one TextView per label with width 0 and weight 1/n, so n labels share the row equally;
	 * for example, four labels get 0.25 each. The first label is left-aligned, the last
	 * right-aligned and the rest centered, so the outer labels sit at the row edges. A single
	 * label takes the left-aligned branch.
	 */
	private void addStringsToLayout(LinearLayout ll, String[] items) {
		for (int i = 0; i < items.length; i++) {
			TextView tv = new TextView(getLifecycleActivity());
			float div = (float) 1 / (float) items.length;

			if (i == 0) {
				tv.setGravity(Gravity.LEFT);
			} else if (i == items.length - 1) {
				tv.setGravity(Gravity.RIGHT);
			} else {
				tv.setGravity(Gravity.CENTER);
			}
			// TableRow.LayoutParams extends LinearLayout.LayoutParams, so its weight also takes
			// effect in these LinearLayout rows.
			tv.setLayoutParams(new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, div));
			tv.setTextSize(13);
			tv.setTextColor(getResources().getColor(R.color.darker_gray_button_pressed_background));

			tv.setText(items[i]);
			ll.addView(tv);

		}
	}

	// METHODS WHICH DO THE ACTUAL WORK

	// Calculate Weight
	private void calculateWeight() {
		// Estimates weight from the length and girth sliders in cm and writes it to both gewicht
		// and the weight field.
		int length = koerperlaenge_seekbar.getProgress();
		int thickness = brustumfang_seekbar.getProgress();
		// All the arithmetic is int, so each division truncates and Math.round gets a value that
		// is already whole. The result is truncated to a multiple of ten. Example with 160 and
		// 190: 160 * 36100 = 5776000; / 11900 = 485; / 10 = 48; * 10 = 480.
		gewicht = Math.round(((length * (thickness * thickness)) / 11900) / 10) * 10;
		calculateWeightEditText.setText("" + gewicht);
	}

	// Sets Layout for Texts and Buttons
	private void setCurrentView(int layout) {
		// Replaces the children of the fragment's root view with the new layout and points v at
		// it, so the findViewById calls that follow search the new screen. Inflating with a null
		// parent means the layout root's own layout params are not applied.
		LayoutInflater inflater = (LayoutInflater) getLifecycleActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		v = inflater.inflate(layout, null);
		ViewGroup vg = (ViewGroup) this.getView();
		vg.removeAllViews();
		vg.addView(v);
	}

	// Calculates the amount of horse food needed
	private void showResults() {

		// Example with 1.35 kg per 100 kg, 30 days, a 15 kg sack and gewicht 500: 6.75 kg a day,
		// shown as 6.8 kg; 202.5 kg a month; 13.5 sacks, shown as 14 Säcke.
		double futter_pro_gramm = result.food;
		int futter_in_sack = result.sack;

		double futterbedarf_monat = result.feedDaysPerMonth;

		// Dividing by 100.0 keeps the division in double; gewicht / 100 alone would be int
		// division and turn 450 into 4.
		futter_pro_gramm = futter_pro_gramm * (gewicht / 100.0);

		double staerke_futter_pro_monat = futter_pro_gramm * futterbedarf_monat;

		double anzahl_saecke_pro_monat = (staerke_futter_pro_monat) / (futter_in_sack);

		// Above 0.3 kg a day the amount is shown in kg with one decimal; at 0.3 or below it is
		// shown in whole grams, so exactly 0.3 shows as 300 g and 0.03 as 30 g.
		if (futter_pro_gramm > .3) {
			tagesbedarf.setText((Math.round(futter_pro_gramm * 10) / 10.0) + " kg");
		} else {
			tagesbedarf.setText(Math.round(futter_pro_gramm * 1000) + " g");
		}

		monatsbedarf.setText((Math.round(staerke_futter_pro_monat * 10) / 10.0) + " kg");
		// Any part of a sack rounds up. More than one gives the plural word, so 1.2 shows as 2
		// Säcke, while 0.49 and exactly 1.0 both show as 1 Sack.
		if (anzahl_saecke_pro_monat > 1) {
			sackbedarf.setText(((int) Math.ceil(anzahl_saecke_pro_monat)) + " S\u00e4cke");
		} else {
			sackbedarf.setText(((int) Math.ceil(anzahl_saecke_pro_monat)) + " Sack");
		}

		// Falls PegusMineral oder PegusMultivitamin gewählt wurde, sollen
		// Eimer angezeigt werden
		if (result.title == "Pegus Mineral" || result.title == "Pegus Multivitamin") {
			sackbedarf.setText(((int) Math.ceil(anzahl_saecke_pro_monat)) + " Eimer");
		}

		resultTitle.setText(result.title);
		resultDescr.setText(result.descr);

	}

	// INPUT Screen
	private void initializeInputView() {
		// Setze Titel der ActionBar
		getLifecycleActivity().getActionBar().setTitle(getString(R.string.timeline_menue_foodcalc));
		// The horse menu is turned on here and off on every other screen, so a horse can be chosen
		// only on this one.
		setHasOptionsMenu(true); // Menü Setzen

		// Tracking der Google Analytics
		IxbeNia app = (IxbeNia) getLifecycleActivity().getApplication();
		// A screen hit is sent only while the app-wide analytics opt-out is off; every tracking
		// call in this class uses the same check.
		if (!app.isOptOutAnalytics()) {
			Tracker t = app.getDefaultTracker();
			t.setScreenName("Feed Start Screen");
			t.send(new HitBuilders.ScreenViewBuilder().build());
		}

		// backPressed treats this page as the start and does nothing on it.
		CURRENT_PAGE = PAGE_INPUT;
		// Setze Untermenü Gewicht eingeben
		enterWeightButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// foodSelection also fills altResult and thirdResult. A non-null altResult means
				// there are alternatives to choose from, so the selection screen comes before the
				// result.
				result = foodSelection(selectionX, selectionY, selectionZ, selectionJ);
				if (altResult != null) {
					initializeFoodSelectionView();
				} else {
					initializeResultView();
				}
			}
		});

		futter_seekbar.setOnSlideListener(new ExtendedRangeSliderView.OnSlideListener() {

			@Override
			public void onSlide(int index) {
				// Each slider changes its level only when the index actually differs. It then
				// hides every wrapper and re-shows the chain of parents plus the children for the
				// new index, so no options from another path stay visible. Lower-level indices are
				// reset to the first option, matching the sub-sliders shown for the new path.
				if (selectionX != index) {
					setAllInvisible();
					futter_seekbar.setVisibility(View.VISIBLE);
					selectionX = index;
					selectionY = 0;
					selectionZ = 0;
					selectionJ = 0;

					switch (selectionX) {
					case 0:
						heuersatz_wrapper.setVisibility(View.VISIBLE);
						heuersatz_seekbar.setInitialIndex(0);
						kauproblem_wrapper.setVisibility(View.VISIBLE);
						kauproblem_seekbar.setInitialIndex(0);
						break;
					case 1:
						pferdeart_wrapper.setVisibility(View.VISIBLE);
						pferdeart_seekbar.setInitialIndex(0);
						alter_wrapper.setVisibility(View.VISIBLE);
						alter_seekbar.setInitialIndex(0);
						break;
					case 2:
						ergaenzungsfutter_wrapper.setVisibility(View.VISIBLE);
						ergaenzungsfutter_seekbar.setInitialIndex(0);
						break;
					}
				}
				// Runs even when the index did not change, so every slider is recalculated after
				// each slide.
				recalculateAll();
			}
		});

		heuersatz_seekbar.setOnSlideListener(new ExtendedRangeSliderView.OnSlideListener() {

			@Override
			public void onSlide(int index) {
				// Acts only while selectionX is 0, the branch that shows this slider, so it cannot
				// rewrite the path of another branch.
				if (selectionX == 0 && selectionY != index) {
					setAllInvisible();
					futter_seekbar.setVisibility(View.VISIBLE);
					heuersatz_wrapper.setVisibility(View.VISIBLE);
					selectionY = index;

					// Index 0 leads to the kauproblem slider and index 1 to the beanspruchung
					// slider; both store their choice in selectionZ.
					switch (selectionY) {
					case 0:
						kauproblem_wrapper.setVisibility(View.VISIBLE);
						break;
					case 1:
						beanspruchung_wrapper.setVisibility(View.VISIBLE);
						break;
					}
				}
				recalculateAll();
			}
		});

		kauproblem_seekbar.setOnSlideListener(new ExtendedRangeSliderView.OnSlideListener() {

			@Override
			public void onSlide(int index) {
				// The condition repeats the whole parent path 0, 0, so this slider writes
				// selectionZ only while it belongs to the active path.
				if (selectionX == 0 && selectionY == 0 && selectionZ != index) {
					setAllInvisible();
					futter_seekbar.setVisibility(View.VISIBLE);
					heuersatz_wrapper.setVisibility(View.VISIBLE);
					kauproblem_wrapper.setVisibility(View.VISIBLE);
					selectionZ = index;
				}
				recalculateAll();
			}
		});

		beanspruchung_seekbar.setOnSlideListener(new ExtendedRangeSliderView.OnSlideListener() {

			@Override
			public void onSlide(int index) {
				if (selectionX == 0 && selectionY == 1 && selectionZ != index) {
					setAllInvisible();
					futter_seekbar.setVisibility(View.VISIBLE);
					heuersatz_wrapper.setVisibility(View.VISIBLE);
					beanspruchung_wrapper.setVisibility(View.VISIBLE);
					selectionZ = index;
				}
				recalculateAll();
			}
		});

		pferdeart_seekbar.setOnSlideListener(new ExtendedRangeSliderView.OnSlideListener() {

			@Override
			public void onSlide(int index) {
				// Index 0 shows alter, index 1 shows stadium plus nutzung, and index 2 shows
				// nutzung_reit plus getreidefrei. Deeper choices go into selectionZ and
				// selectionJ.
				if (selectionX == 1 && selectionY != index) {
					setAllInvisible();
					futter_seekbar.setVisibility(View.VISIBLE);
					pferdeart_wrapper.setVisibility(View.VISIBLE);
					selectionY = index;

					switch (selectionY) {
					case 0:
						alter_wrapper.setVisibility(View.VISIBLE);
						break;
					case 1:
						stadium_wrapper.setVisibility(View.VISIBLE);
						nutzung_wrapper.setVisibility(View.VISIBLE);
						break;
					case 2:
						nutzung_reit_wrapper.setVisibility(View.VISIBLE);
						getreidefrei_wrapper.setVisibility(View.VISIBLE);
						break;
					}
				}
				recalculateAll();
			}
		});

		alter_seekbar.setOnSlideListener(new ExtendedRangeSliderView.OnSlideListener() {

			@Override
			public void onSlide(int index) {
				// Writes selectionZ only on path 1, 0, where foodSelection picks among three
				// age-based results by z.
				if (selectionX == 1 && selectionY == 0 && selectionZ != index) {
					setAllInvisible();
					futter_seekbar.setVisibility(View.VISIBLE);
					pferdeart_wrapper.setVisibility(View.VISIBLE);
					alter_wrapper.setVisibility(View.VISIBLE);
					selectionZ = index;
				}
				recalculateAll();
			}
		});

		stadium_seekbar.setOnSlideListener(new ExtendedRangeSliderView.OnSlideListener() {

			@Override
			public void onSlide(int index) {
				if (selectionX == 1 && selectionY == 1 && selectionZ != index) {
					setAllInvisible();
					futter_seekbar.setVisibility(View.VISIBLE);
					pferdeart_wrapper.setVisibility(View.VISIBLE);
					stadium_wrapper.setVisibility(View.VISIBLE);
					selectionZ = index;

					// The nutzung slider, which writes selectionJ, is shown only under stadium
					// index 0, matching foodSelection, which reads j only in that case.
					switch (selectionZ) {
					case 0:
						nutzung_wrapper.setVisibility(View.VISIBLE);
						break;
					}
				}
				recalculateAll();
			}
		});

		nutzung_seekbar.setOnSlideListener(new ExtendedRangeSliderView.OnSlideListener() {

			@Override
			public void onSlide(int index) {
				// selectionJ is written only while the full path 1, 1, 0 is active.
				if (selectionX == 1 && selectionY == 1 && selectionZ == 0 && selectionJ != index) {
					setAllInvisible();
					futter_seekbar.setVisibility(View.VISIBLE);
					pferdeart_wrapper.setVisibility(View.VISIBLE);
					stadium_wrapper.setVisibility(View.VISIBLE);
					nutzung_wrapper.setVisibility(View.VISIBLE);
					selectionJ = index;
				}
				recalculateAll();
			}
		});

		nutzung_reit_seekbar.setOnSlideListener(new ExtendedRangeSliderView.OnSlideListener() {

			@Override
			public void onSlide(int index) {
				if (selectionX == 1 && selectionY == 2 && selectionZ != index) {
					setAllInvisible();
					futter_seekbar.setVisibility(View.VISIBLE);
					pferdeart_wrapper.setVisibility(View.VISIBLE);
					nutzung_reit_wrapper.setVisibility(View.VISIBLE);
					selectionZ = index;

					// As with stadium, only index 0 leads to a fourth-level slider, because
					// foodSelection reads j on path 1, 2 only when z is 0.
					switch (selectionZ) {
					case 0:
						getreidefrei_wrapper.setVisibility(View.VISIBLE);
						break;
					}
				}
				recalculateAll();
			}
		});

		getreidefrei_seekbar.setOnSlideListener(new ExtendedRangeSliderView.OnSlideListener() {

			@Override
			public void onSlide(int index) {
				// selectionJ is written only on path 1, 2, 0; j 0 gives one result and any other j
				// gives three.
				if (selectionX == 1 && selectionY == 2 && selectionZ == 0 && selectionJ != index) {
					setAllInvisible();
					futter_seekbar.setVisibility(View.VISIBLE);
					pferdeart_wrapper.setVisibility(View.VISIBLE);
					nutzung_reit_wrapper.setVisibility(View.VISIBLE);
					getreidefrei_wrapper.setVisibility(View.VISIBLE);
					selectionJ = index;
				}
				recalculateAll();
			}
		});

		ergaenzungsfutter_seekbar.setOnSlideListener(new ExtendedRangeSliderView.OnSlideListener() {

			@Override
			public void onSlide(int index) {
				// Index 1 adds the getreidefrei_mash slider, whose choice goes into selectionZ.
				// Index 0 has no further slider, and there foodSelection returns two bucket-sized
				// results.
				if (selectionX == 2 && selectionY != index) {
					setAllInvisible();
					futter_seekbar.setVisibility(View.VISIBLE);
					ergaenzungsfutter_wrapper.setVisibility(View.VISIBLE);
					selectionY = index;

					switch (selectionY) {
					case 1:
						getreidefrei_mash_wrapper.setVisibility(View.VISIBLE);
						break;
					}
				}
				recalculateAll();
			}
		});

		getreidefrei_mash_seekbar.setOnSlideListener(new ExtendedRangeSliderView.OnSlideListener() {

			@Override
			public void onSlide(int index) {
				if (selectionX == 2 && selectionZ != index) {
					setAllInvisible();
					futter_seekbar.setVisibility(View.VISIBLE);
					ergaenzungsfutter_wrapper.setVisibility(View.VISIBLE);
					getreidefrei_mash_wrapper.setVisibility(View.VISIBLE);
					selectionZ = index;
				}
				recalculateAll();
			}
		});

		// Restores the wrappers and passes the stored indices to setInitialIndex. On first show
		// every selection is 0, which gives the top slider with heuersatz and kauproblem; after
		// backPressed rebuilds this screen, the earlier choices reappear.
		switch (selectionX) {
		case 0:
			futter_seekbar.setVisibility(View.VISIBLE);
			futter_seekbar.setInitialIndex(selectionX);
			heuersatz_wrapper.setVisibility(View.VISIBLE);
			heuersatz_seekbar.setInitialIndex(selectionY);
			switch (selectionY) {
			case 0:
				kauproblem_wrapper.setVisibility(View.VISIBLE);
				kauproblem_seekbar.setInitialIndex(selectionZ);
				break;
			case 1:
				beanspruchung_wrapper.setVisibility(View.VISIBLE);
				beanspruchung_seekbar.setInitialIndex(selectionZ);
				break;
			}
			break;
		case 1:
			futter_seekbar.setVisibility(View.VISIBLE);
			futter_seekbar.setInitialIndex(selectionX);
			pferdeart_wrapper.setVisibility(View.VISIBLE);
			pferdeart_seekbar.setInitialIndex(selectionY);
			switch (selectionY) {
			case 0:
				alter_wrapper.setVisibility(View.VISIBLE);
				alter_seekbar.setInitialIndex(selectionZ);
				break;
			case 1:
				stadium_wrapper.setVisibility(View.VISIBLE);
				stadium_seekbar.setInitialIndex(selectionZ);
				switch (selectionZ) {
				case 0:
					nutzung_wrapper.setVisibility(View.VISIBLE);
					nutzung_seekbar.setInitialIndex(selectionJ);
					break;
				}
				break;
			case 2:
				nutzung_reit_wrapper.setVisibility(View.VISIBLE);
				nutzung_reit_seekbar.setInitialIndex(selectionZ);
				switch (selectionZ) {
				case 0:
					getreidefrei_wrapper.setVisibility(View.VISIBLE);
					getreidefrei_seekbar.setInitialIndex(selectionJ);
					break;
				}
				break;
			}
			break;
		case 2:

			futter_seekbar.setVisibility(View.VISIBLE);
			futter_seekbar.setInitialIndex(selectionX);
			ergaenzungsfutter_wrapper.setVisibility(View.VISIBLE);
			ergaenzungsfutter_seekbar.setInitialIndex(selectionY);
			switch (selectionY) {
			case 1:
				getreidefrei_mash_wrapper.setVisibility(View.VISIBLE);
				getreidefrei_mash_seekbar.setInitialIndex(selectionZ);
				break;
			}
			break;
		}

		// Final recalculation once visibility has been set for the restored path.
		recalculateAll();
	}

	private void initializeFoodSelectionView() {
		// Setze Titel der ActionBar
		getLifecycleActivity().getActionBar().setTitle(getString(R.string.foodcalculator_choose));
		// Turns the horse menu off, so a horse can be picked only on the input screen.
		setHasOptionsMenu(false); // Menü Setzen

		// Tracking der Google Analytics
		IxbeNia app = (IxbeNia) getLifecycleActivity().getApplication();
		if (!app.isOptOutAnalytics()) {
			Tracker t = app.getDefaultTracker();
			t.setScreenName("Feed Selection Screen");
			t.send(new HitBuilders.ScreenViewBuilder().build());
		}

		// Set before the view swap, so backPressed from here returns to the input screen.
		CURRENT_PAGE = PAGE_FOOD_SELECTION;

		// setCurrentView swaps in the selection layout and repoints v, so the lookups below search
		// that layout.
		setCurrentView(R.layout.food_calculator_selectfood_fragment);

		foodselection_first = (LinearLayout) v.findViewById(R.id.foodselection_fist);
		foodselection_first.setOnClickListener(new View.OnClickListener() {
			// The first entry keeps result as foodSelection returned it.
			public void onClick(View v) {
				initializeResultView();
			}
		});

		foodselection_first_title = (TextView) v.findViewById(R.id.foodselection_first_title);
		foodselection_first_descr = (TextView) v.findViewById(R.id.foodselection_first_descr);

		foodselection_first_title.setText(result.title);
		// Shows only the description's first line; the - 1 drops the space in front of the
		// newline.
		foodselection_first_descr.setText(result.descr.substring(0, result.descr.indexOf("\n") - 1));

		foodselection_second = (LinearLayout) v.findViewById(R.id.foodselection_second);
		foodselection_second.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Picking an alternative overwrites result. When backPressed leaves the result
				// screen, it recomputes result with foodSelection so this list again starts with
				// the original entry.
				result = altResult;
				initializeResultView();
			}
		});

		foodselection_second_title = (TextView) v.findViewById(R.id.foodselection_second_title);
		foodselection_second_descr = (TextView) v.findViewById(R.id.foodselection_second_descr);

		foodselection_second_title.setText(altResult.title);
		foodselection_second_descr.setText(altResult.descr.substring(0, altResult.descr.indexOf("\n") - 1));

		foodselection_third = (LinearLayout) v.findViewById(R.id.foodselection_third);
		foodselection_third.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				result = thirdResult;
				initializeResultView();
			}
		});

		foodselection_third_title = (TextView) v.findViewById(R.id.foodselection_third_title);
		foodselection_third_descr = (TextView) v.findViewById(R.id.foodselection_third_descr);

		// Only path 1, 2, 0 with j other than 0 produces a third result; for any other path the
		// row is removed with GONE.
		if (thirdResult != null) {
			foodselection_third_title.setText(thirdResult.title);
			foodselection_third_descr.setText(thirdResult.descr.substring(0, thirdResult.descr.indexOf("\n") - 1));
		} else {
			foodselection_third.setVisibility(View.GONE);
		}
	}

	private void initializeResultView() {
		// Setze Titel der ActionBar
		getLifecycleActivity().getActionBar().setTitle(getString(R.string.foodcalculator_calc));
		// Turns the horse menu off, so the horse behind this result cannot change while it is
		// shown.
		setHasOptionsMenu(false); // Menü Setzen

		// Tracking der Google Analytics
		IxbeNia app = (IxbeNia) getLifecycleActivity().getApplication();
		if (!app.isOptOutAnalytics()) {
			Tracker t = app.getDefaultTracker();
			t.setScreenName("Feed Calculation Result Screen");
			t.send(new HitBuilders.ScreenViewBuilder().build());
		}

		// Entered from the input screen, the selection screen and the weight screen; backPressed
		// from here depends on whether altResult is set.
		CURRENT_PAGE = PAGE_WEIGHT_RESULT;

		setCurrentView(R.layout.food_calculator_weight_fragment);

		horseWeightInput = (WeightEditText) v.findViewById(R.id.foodcalc_horse_weight_input);
		// setText runs before the watcher is attached, so it does not call showResults while the
		// result TextViews below are still unset.
		horseWeightInput.setText("" + gewicht);
		horseWeightInput.setSuffix("kg");

		horseWeightInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Ntbd
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Ntbd
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The kg suffix is stripped before parsing, and an empty field leaves gewicht
				// unchanged. parseInt expects only digits once the suffix has been removed.
				String str = s.toString().replace("kg", "");

				if (str.length() != 0) {
					gewicht = Integer.parseInt(str);
					showResults();
				}
			}

		});

		horseWeightMinusButton = (Button) v.findViewById(R.id.foodcalc_weight_minus_button);
		horseWeightMinusButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Steps of 10 kg. This button disables itself at 100 kg or less and otherwise
				// re-enables the plus button; only the buttons apply the 100 to 1500 kg bounds.
				gewicht -= 10;
				// setText also fires the watcher above, which parses the same number back and
				// calls showResults; the explicit call below repeats that.
				horseWeightInput.setText("" + gewicht);

				if (gewicht <= 100) {
					horseWeightMinusButton.setEnabled(false);
				} else {
					horseWeightPlusButton.setEnabled(true);
				}

				showResults();
			}
		});

		horseWeightPlusButton = (Button) v.findViewById(R.id.foodcalc_weight_plus_button);
		horseWeightPlusButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Mirrors the minus button: it disables itself at 1500 kg or more and otherwise
				// re-enables the minus button.
				gewicht += 10;
				horseWeightInput.setText("" + gewicht);

				if (gewicht >= 1500) {
					horseWeightPlusButton.setEnabled(false);
				} else {
					horseWeightMinusButton.setEnabled(true);
				}

				showResults();
			}
		});

		// Looked up before the showResults call further down, which writes into them.
		tagesbedarf = (TextView) v.findViewById(R.id.tagesbedarf);
		monatsbedarf = (TextView) v.findViewById(R.id.monatsbedarf);
		sackbedarf = (TextView) v.findViewById(R.id.sackbedarf);

		resultTitle = (TextView) v.findViewById(R.id.foodcalcresulttitle);
		resultDescr = (TextView) v.findViewById(R.id.foodcalcresultdesc);

		buyButton = (Button) v.findViewById(R.id.foodcalc_buy_button);
		buyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// result is read at click time, so the feed chosen on the selection screen is the
				// one opened; its url begins with a slash and is joined directly to baseUrl.
				String url = baseUrl + result.url;
				IxbeNia app = (IxbeNia) getLifecycleActivity().getApplication();

				if (!app.isOptOutAnalytics()) {
					Tracker t = app.getDefaultTracker();
					// Records an event whose label is the full URL about to be opened, subject to
					// the same opt-out check.
					t.send(new HitBuilders.EventBuilder().setCategory("BayWa-Shop").setAction("Open").setLabel(url).build());
				}

				// ACTION_VIEW hands the URL to whatever app on the device handles it, usually a
				// browser.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		});

		// First fill of the figures for the current result and gewicht; after this the weight
		// controls trigger the updates.
		showResults();

		calculateWeightButton = (TextView) v.findViewById(R.id.foodcalc_calcweight_button);
		calculateWeightButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Goes to the estimator screen, which changes gewicht and returns here through its
				// save button.
				initializeWeightView();
			}
		});
	}

	private void initializeWeightView() {
		getLifecycleActivity().getActionBar().setTitle(getString(R.string.foodcalculator_weight));
		// Estimator screen: two sliders in cm feed calculateWeight, which writes gewicht and the
		// text field, and the save button returns to the result screen with that gewicht.
		setHasOptionsMenu(false);

		// backPressed from this page goes back to the result screen and keeps gewicht as this
		// screen left it.
		CURRENT_PAGE = PAGE_CALC_WEIGHT;

		setCurrentView(R.layout.food_calculator_calcweight_fragment);

		koerperlaenge_textview = (TextView) v.findViewById(R.id.koerperlaenge_textview);
		brustumfang_textview = (TextView) v.findViewById(R.id.brustumfang_textview);

		calculateWeightEditText = (WeightEditText) v.findViewById(R.id.calculateWeightEditText);
		calculateWeightEditText.setSuffix("kg");

		calculateWeightEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// NTBD
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// NTBD
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Only stores the typed value. The result TextViews are not on this screen, so
				// showResults is not called here.
				String str = s.toString().replace("kg", "");

				if (str.length() != 0) {
					gewicht = Integer.parseInt(str);
				}
			}

		});

		calculateWeightPlusButton = (Button) v.findViewById(R.id.foodcalc_calc_weight_plus_button);
		calculateWeightPlusButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Same 10 kg step and the same 100 and 1500 kg button limits as on the result
				// screen; setText here also updates gewicht through the watcher.
				gewicht += 10;
				calculateWeightEditText.setText("" + gewicht);

				if (gewicht >= 1500) {
					calculateWeightPlusButton.setEnabled(false);
				} else {
					calculateWeightMinusButton.setEnabled(true);
				}

				calculateWeightEditText.setText("" + gewicht);
			}
		});

		calculateWeightMinusButton = (Button) v.findViewById(R.id.foodcalc_calc_weight_minus_button);
		calculateWeightMinusButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				gewicht -= 10;
				calculateWeightEditText.setText("" + gewicht);

				if (gewicht <= 100) {
					calculateWeightMinusButton.setEnabled(false);
				} else {
					calculateWeightPlusButton.setEnabled(true);
				}
				calculateWeightEditText.setText("" + gewicht);
			}
		});

		brustumfang_seekbar = (SeekBar) v.findViewById(R.id.brustumfang_seekbar);
		// Default girth of 190 cm, set before the listener is attached so calculateWeight does not
		// run yet; it reads koerperlaenge_seekbar, which is looked up only further down.
		brustumfang_seekbar.setProgress(190);

		brustumfang_textview.setText(brustumfang_seekbar.getProgress() + " cm");

		brustumfang_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// NTBD
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// NTBD
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				brustumfang_textview.setText(progress + " cm");
				calculateWeight();
				// Any slider move re-enables both buttons, whatever estimate the move produced.
				calculateWeightMinusButton.setEnabled(true);
				calculateWeightPlusButton.setEnabled(true);
			}
		});

		koerperlaenge_seekbar = (SeekBar) v.findViewById(R.id.koerperlaenge_seekbar);
		// Default length of 160 cm; with girth 190 the first estimate is 480 kg.
		koerperlaenge_seekbar.setProgress(160);

		koerperlaenge_textview.setText(koerperlaenge_seekbar.getProgress() + " cm");

		koerperlaenge_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// NTBD
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// NTBD
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				koerperlaenge_textview.setText(progress + " cm");
				calculateWeight();
				calculateWeightMinusButton.setEnabled(true);
				calculateWeightPlusButton.setEnabled(true);
			}
		});

		// Computes the estimate once for the default positions, since both setProgress calls ran
		// before their listeners; this overwrites whatever gewicht the result screen held.
		calculateWeight();

		useCalculatedWeightButton = (Button) v.findViewById(R.id.save_weight_button);
		useCalculatedWeightButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// initializeResultView reads gewicht again, so the estimate, or any change made
				// with the buttons here, becomes the weight for the result.
				initializeResultView();
			}
		});

		// Tracking der Google Analytics
		IxbeNia app = (IxbeNia) getLifecycleActivity().getApplication();
		// Unlike the other screens, this hit is sent after the layout is set up; the opt-out check
		// is the same.
		if (!app.isOptOutAnalytics()) {
			Tracker t = app.getDefaultTracker();
			t.setScreenName("Horse Calculation Screen");
			t.send(new HitBuilders.ScreenViewBuilder().build());
		}
	}

	/**
	 * Hides all eleven wrappers with GONE, so hidden rows take no space. futter_seekbar is not
	 * among them, which is why every listener sets it visible itself.
	 */
	private void setAllInvisible() {
		heuersatz_wrapper.setVisibility(View.GONE);
		kauproblem_wrapper.setVisibility(View.GONE);
		beanspruchung_wrapper.setVisibility(View.GONE);
		pferdeart_wrapper.setVisibility(View.GONE);
		alter_wrapper.setVisibility(View.GONE);
		stadium_wrapper.setVisibility(View.GONE);
		nutzung_wrapper.setVisibility(View.GONE);
		nutzung_reit_wrapper.setVisibility(View.GONE);
		getreidefrei_wrapper.setVisibility(View.GONE);
		getreidefrei_mash_wrapper.setVisibility(View.GONE);
		ergaenzungsfutter_wrapper.setVisibility(View.GONE);
	}

	/**
	 * Calls recalculateSlider on all twelve sliders, hidden or not, after every slide and after
	 * every change of visibility.
	 */
	private void recalculateAll() {
		futter_seekbar.recalculateSlider();
		heuersatz_seekbar.recalculateSlider();
		kauproblem_seekbar.recalculateSlider();
		beanspruchung_seekbar.recalculateSlider();
		pferdeart_seekbar.recalculateSlider();
		alter_seekbar.recalculateSlider();
		stadium_seekbar.recalculateSlider();
		nutzung_seekbar.recalculateSlider();
		nutzung_reit_seekbar.recalculateSlider();
		getreidefrei_seekbar.recalculateSlider();
		getreidefrei_mash_seekbar.recalculateSlider();
		ergaenzungsfutter_seekbar.recalculateSlider();
	}

	/**
	 * Maps the slider path to a Result by nested switches. Every switch ends in a default, so each
	 * path sets curResult and the method never returns null. Example: path 0, 0, 0 gives 1.35 kg
	 * per 100 kg with a 15 kg sack.
	 */
	private Result foodSelection(int x, int y, int z, int j) {
		Result curResult = null;

		// Cleared first, so alternatives left from an earlier path cannot send the continue button
		// to the selection screen for a path that has only one result.
		altResult = null;
		thirdResult = null;

		/*
		 * Futtermenge in kg pro 100 kg Lebendgewicht kg Futter/Monat = gewicht
		 * * futtermenge / 100 * futterBedarfMonat
		 */

		switch (x) {
		case 0:
			switch (y) {
			// With y 0, z 0 gives 1.35 kg with a 15 kg sack and any other z gives 1.35 kg with a
			// 25 kg sack; every result under x 0 appends the shared hint text.
			case 0:
				switch (z) {
				case 0: // Kauprobleme Pegus Natural Senior
					curResult = new Result(Futtermenge_KauproblemePegusNaturalSenior, Feeding_Every_Day, Sack_PegusNaturalSenior, PEGUS_NATURAL_SENIOR_TITLE,
							PEGUS_NATURAL_SENIOR_DESCR + PEGUS_HINWEIS_TEXT, PEGUS_NATURAL_SENIOR_URL);
					break;
				default: // Heuersatz Pegus Natural Wiesencobs
					curResult = new Result(Futtermenge_HeuersatzPegusNaturalWiesencobs, Feeding_Every_Day, Sack_PegusNaturalWiesencobs,
							PEGUS_NATURAL_WIESENCOBS_TITLE, PEGUS_NATURAL_WIESENCOBS_DESCR + PEGUS_HINWEIS_TEXT, PEGUS_NATURAL_WIESENCOBS_URL);
					break;
				}
				break;
			// With y other than 0, z 0 gives 0.3 kg with a 20 kg sack and any other z gives 0.65
			// kg with a 25 kg sack.
			default:
				switch (z) {
				case 0: // Ausdauer Pegus Power Cobs
					curResult = new Result(Futtermenge_AusdauerPegusPowerCobs, Feeding_Every_Day, Sack_PegusPowerCobs, PEGUS_POWER_COBS_TITLE,
							PEGUS_POWER_COBS_DESCR + PEGUS_HINWEIS_TEXT, PEGUS_POWER_COBS_URL);
					break;
				default: // Sport oder Zucht Pegus Natural Luzernecobs
					curResult = new Result(Futtermenge_SportZuchtPegusnaturalLuzernecobs, Feeding_Every_Day, Sack_PegusNaturalLuzernecobs,
							PEGUS_NATURAL_LUZERNECOBS_TITLE, PEGUS_NATURAL_LUZERNECOBS_DESCR + PEGUS_HINWEIS_TEXT, PEGUS_NATURAL_LUZERNECOBS_URL);
					break;
				}
				break;
			}
			break;
		case 1:
			switch (y) {
			// Age branch: z 0 and z 1 each give a single result, and any other z gives a pair
			// through altResult.
			case 0:
				switch (z) {
				case 0: // Fohlen Pegus Breed Junior
					curResult = new Result(Futtermenge_FohlenPegusBreedJunior, Feeding_Every_Day, Sack_PegusBreedJunior, PEGUS_BREED_JUNIOR_TITLE,
							PEGUS_BREED_JUNIOR_DESCR, PEGUS_BREED_JUNIOR_URL);
					break;
				case 1: // Fohlen Pegus Breed Plus
					curResult = new Result(Futtermenge_FohlenPegusBreedPlus, Feeding_Every_Day, Sack_PegusBreedPlus, PEGUS_BREED_PLUS_TITLE,
							PEGUS_BREED_PLUS_DESCR, PEGUS_BREED_PLUS_URL);
					break;
				default: // Fohlen Pegus Power Pellet und Pegus Power Müslie
					curResult = new Result(Futtermenge_FohlenPegusPowerPellet, Feeding_Every_Day, Sack_PegusPowerPellet, PEGUS_POWER_PELLET_TITLE,
							PEGUS_POWER_PELLET_DESCR, PEGUS_POWER_PELLET_URL);
					// Setting altResult makes the continue button open the selection screen with
					// two entries.
					altResult = new Result(Futtermenge_FohlenPegusPowerMueslie, Feeding_Every_Day, Sack_PegusPowerMuesli, PEGUS_POWER_MÜSLI_TITLE,
							PEGUS_POWER_MÜSLI_DESCR, PEGUS_POWER_MÜSLI_URL);
					break;
				}
				break;
			// z 0 uses j from the nutzung slider to choose between two pairs; z 1 and any other z
			// give single results that share one sack size but differ in daily amount, 0.6 or 1
			// kg.
			case 1:
				switch (z) {
				// Stute, kein Leistungsfutter erhalten (trächtig)
				case 0:
					if (j == 0) { // Pegus Classic Pellet und Pegus Classic
						// Müsli
						curResult = new Result(Futtermenge_FreizeitPegusClassicPellet, Feeding_Every_Day, Sack_PegusClassicPellet,
								PEGUS_CLASSIC_PELLET_TITLE, PEGUS_CLASSIC_PELLET_DESCR, PEGUS_CLASSIC_PELLET_URL);
						altResult = new Result(Futtermenge_FreizeitPegusClassicMuesli, Feeding_Every_Day, Sack_PegusClassicMuesli,
								PEGUS_CLASSIC_MÜSLI_TITLE, PEGUS_CLASSIC_MÜSLI_DESCR, PEGUS_CLASSIC_MÜSLI_URL);
					} else { // Pegus Power Pellet und Müsli
						curResult = new Result(Futtermenge_SportPegusPowerPellet, Feeding_Every_Day, Sack_PegusPowerPellet, PEGUS_POWER_PELLET_TITLE,
								PEGUS_POWER_PELLET_DESCR, PEGUS_POWER_PELLET_URL);
						altResult = new Result(Futtermenge_SportPegusPowerMuesli, Feeding_Every_Day, Sack_PegusPowerMuesli, PEGUS_POWER_MÜSLI_TITLE,
								PEGUS_POWER_MÜSLI_DESCR, PEGUS_POWER_MÜSLI_URL);
					}
					break;

				case 1: // Stute, Pegus Breed Plus (8 Monate)
					curResult = new Result(Futtermenge_StutePegusBreedPlus8Monate, Feeding_Every_Day, Sack_PegusBreedPlus, PEGUS_BREED_PLUS_TITLE,
							PEGUS_BREED_PLUS_DESCR, PEGUS_BREED_PLUS_URL);
					break;

				default: // Stute, Pegus Breed Plus (laktierend)
					curResult = new Result(Futtermenge_StutePegusBreedPlusLaktierend, Feeding_Every_Day, Sack_PegusBreedPlus, PEGUS_BREED_PLUS_TITLE,
							PEGUS_BREED_PLUS_DESCR, PEGUS_BREED_PLUS_URL);
					break;
				}
				break;
			default:
				switch (z) {
				// Freizeit ohne Getreide
				// Pegus Classic Pellet, Muesli, Extra
				case 0:
					// j 0 gives a single result; any other j gives three, the only path in this
					// method that sets thirdResult.
					if (j == 0) {
						curResult = new Result(Futtermenge_FreizeitPegusNaturalMuesli, Feeding_Every_Day, Sack_PegusNaturalMuesli, PEGUS_NATURAL_MÜSLI_TITLE,
								PEGUS_NATURAL_MÜSLI_DESCR, PEGUS_NATURAL_MÜSLI_URL);
					} else {
						curResult = new Result(Futtermenge_FreizeitPegusClassicPellet, Feeding_Every_Day, Sack_PegusClassicPellet, PEGUS_CLASSIC_PELLET_TITLE,
								PEGUS_CLASSIC_PELLET_DESCR, PEGUS_CLASSIC_PELLET_URL);
						altResult = new Result(Futtermenge_FreizeitPegusClassicMuesli, Feeding_Every_Day, Sack_PegusClassicMuesli, PEGUS_CLASSIC_MÜSLI_TITLE,
								PEGUS_CLASSIC_MÜSLI_DESCR, PEGUS_CLASSIC_MÜSLI_URL);
						thirdResult = new Result(Futtermenge_FreizeitPegusClassicExtra, Feeding_Every_Day, Sack_PegusClassicExtra, PEGUS_CLASSIC_EXTRA_TITLE,
								PEGUS_CLASSIC_EXTRA_DESCR, PEGUS_CLASSIC_EXTRA_URL);
					}
					break;
				case 1: // Sport
					curResult = new Result(Futtermenge_SportPegusPowerPellet, Feeding_Every_Day, Sack_PegusPowerPellet, PEGUS_POWER_PELLET_TITLE,
							PEGUS_POWER_PELLET_DESCR, PEGUS_POWER_PELLET_URL);
					altResult = new Result(Futtermenge_SportPegusPowerMuesli, Feeding_Every_Day, Sack_PegusPowerMuesli, PEGUS_POWER_MÜSLI_TITLE,
							PEGUS_POWER_MÜSLI_DESCR, PEGUS_POWER_MÜSLI_URL);
					break;
				default: // Hochleistung
					curResult = new Result(Futtermenge_HochleistungPegusPowerPlus, Feeding_Every_Day, Sack_PegusPowerPlus, PEGUS_POWER_PLUS_TITLE,
							PEGUS_POWER_PLUS_DESCR, PEGUS_POWER_PLUS_URL);
					break;
				}
				break;
			}
			break;
		default:
			switch (y) {
			// mit Heu
			case 0:
				// Both results here use bucket sizes instead of sacks, which showResults labels as
				// Eimer by matching these two titles.
				altResult = new Result(Futtermenge_PegusMineral, Feeding_Every_Day, Eimer_PegusMineral, PEGUS_MINERAL_TITLE, PEGUS_MINERAL_DESCR,
						PEGUS_MINERAL_URL);
				curResult = new Result(Futtermenge_PegusMultivitamin, Feeding_Every_Day, Eimer_PegusMultivitamin, PEGUS_MULTIVITAMIN_TITLE,
						PEGUS_MULTIVITAMIN_DESCR, PEGUS_MULTIVITAMIN_URL);
				break;
			// ohne Heu
			default:
				switch (z) {
				case 0: // ohne Getreide
					// 0.435 * 30 = 13.05 replaces the usual 30 days here. At 500 kg, 0.15 kg per
					// 100 kg gives 0.75 kg a day, 9.7875 kg a month shown as 9.8 kg, and 0.49 of a
					// 20 kg sack shown as 1 Sack.
					curResult = new Result(Futtermenge_GetreidefreiMashPegusClassicMash, .435 * 30, Sack_PegusClassicMash, PEGUS_CLASSIC_MASH_TITLE,
							PEGUS_CLASSIC_MASH_DESCR, PEGUS_CLASSIC_MASH_URL);
					break;
				default: // mit Getreide
					curResult = new Result(Futtermenge_GetreideMashPegusNaturalMash, Feeding_Every_Day, Sack_PegusNaturalMash, PEGUS_NATURAL_MASH_TITLE,
							PEGUS_NATURAL_MASH_DESCR, PEGUS_NATURAL_MASH_URL);
					break;
				}
				break;
			}
		}

		// Setze Ergebnis
		return curResult;

	}

	/**
	 * Moves one screen back according to CURRENT_PAGE. On the input page it does nothing, leaving
	 * any further handling to the caller.
	 */
	public void backPressed() {
		LayoutInflater inflater = (LayoutInflater) getLifecycleActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup vg = (ViewGroup) this.getView();

		switch (CURRENT_PAGE) {
		case 0:
			break;
		case 1:
			// Rebuilds the input screen from scratch, since setCurrentView replaced it: inflate,
			// look up views, restore the slider path from the selection fields, then refresh the
			// header. initializeWelcomeData also resets gewicht to the horse's weight or 500.
			v = inflater.inflate(R.layout.food_calculator_fragment, null);
			vg.removeAllViews();
			vg.addView(v);
			initializeViews();
			initializeInputView();
			initializeWelcomeData();
			break;
		case 2:
			// result may have been replaced by a chosen alternative, so it is recomputed before
			// the list is shown again.
			if (altResult != null) {
				result = foodSelection(selectionX, selectionY, selectionZ, selectionJ);
				initializeFoodSelectionView();
			} else {
				v = inflater.inflate(R.layout.food_calculator_fragment, null);
				vg.removeAllViews();
				vg.addView(v);
				initializeViews();
				initializeInputView();
				initializeWelcomeData();
			}
			break;
		case 3:
			// Back from the estimator keeps whatever gewicht it left, because initializeResultView
			// reads the field.
			initializeResultView();
			break;
		}

	}
}
