/*
 * Keeps one process-wide text-to-speech engine behind static synchronized accessors and builds it
 * on the Android TextToSpeech service. A caller gets the engine from instance and must call
 * initialize; the asynchronous onInit then sets status to 1, or -1 on failure, and creates the
 * single-thread executor that play depends on. Choosing a voice, by language or by a
 * "name,lang,gender" entry from listVoices, also picks phonetic SSML rules and audio attributes.
 * play runs its work on the executor: it requests audio focus, waits the plugin's voice delay and
 * then speaks the text as SSML, or in car-link file mode writes a WAV that onDone passes to the
 * car link. Utterance callbacks and loss of focus all release focus and clear the current prompt.
 */
package hr.zalritro.arthur.common;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import hr.zalritro.arthur.common.carlink.CarLinks;
import hr.zalritro.arthur.common.plugins.Plugins;
import util.AudioUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ArthurTTS
{
	/**
	 * Creates an AndroidTtsEngine bound to the first context passed; later contexts are ignored
	 * until killEngine or setTtsInstance replaces it. The engine cannot speak until initialize is
	 * called and onInit succeeds.
	 */
	public static synchronized ResourceHandle instance(Context context)
	{
		if (mInstance == null)
		{
			mInstance = new AndroidTtsEngine(context);
		}
		return mInstance;
	}

	/**
	 * True only when the current engine reports status 1; AndroidTtsEngine reports 0 while onInit
	 * is pending and -1 after a failed init.
	 */
	public static synchronized boolean isInitialized() {
		if(mInstance!=null)
		{
			int status = mInstance.status();
			if(status == 1)
				return true;
		}
		return false;
	}
	/**
	 * The context argument is not used; clearing the field makes the next instance call build a
	 * fresh engine.
	 */
	public static synchronized void killEngine(Context context)
	{
		if (mInstance != null)
		{
			mInstance.destroy();
			mInstance = null;
		}
	}

	/**
	 * The previous engine is destroyed first, so its TextToSpeech and executor are released;
	 * passing null just clears the singleton.
	 */
	public static synchronized void setTtsInstance(ResourceHandle instance) {
		if (mInstance != null) {
			mInstance.destroy();
		}
		mInstance = instance;
	}
	/**
	 * Read and written only inside the static synchronized methods above.
	 */
	private static ResourceHandle mInstance;

	/**
	 * Registers itself as the utterance progress listener in onInit and as the focus listener in
	 * requestAudioFocus, so completion, error, stop and focus loss all end in abandonAudioFocus or
	 * stop.
	 */
	static class AndroidTtsEngine extends UtteranceProgressListener implements ResourceHandle, AudioManager.OnAudioFocusChangeListener
	{

		@Override
		public void onDone(String s)
		{
			DiagnosticLog.verbose(this, "done");
			// In file mode no focus was requested, so the finished WAV is handed to the car link
			// instead of releasing focus.
			if(CarLinks.getInstance().playToFile() && promptFile != null)
			{
				CarLinks.getInstance().playFile(promptFile.getPath());
			}
			else {
				abandonAudioFocus();
			}
		}

		@Override
		public void onError(String s)
		{
			DiagnosticLog.verbose(this, "error");
			abandonAudioFocus();
		}

		@Override
		public void onStart(String s)
		{
			DiagnosticLog.verbose(this, "started");
		}

		@Override
		public void onStop(String s, boolean b)
		{
			DiagnosticLog.verbose(this, "stop: interrupted = " + b);
			abandonAudioFocus();
		}

		/**
		 * Shuts down and clears tts and this engine's executor. play and stop need a new initialize
		 * and a successful onInit before they can be used again.
		 */
		@Override
		public void destroy()
		{
			if(tts != null)
			{
				tts.shutdown();
				tts = null;
				if (executor != null)
					executor.shutdown();
				executor = null;
			}
		}

		private AndroidTtsEngine(Context context)
		{
			this.context = context;
		}

		private static String describeResult(int resultCode)
		{
			switch (resultCode)
			{
				case TextToSpeech.LANG_AVAILABLE:
					return "Language Available";
				case TextToSpeech.LANG_COUNTRY_AVAILABLE:
					return "Language Country Available";
				case TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE:
					return "Language Country Variant Available";
				case TextToSpeech.LANG_MISSING_DATA:
					return "Missing Voice Data";
				case TextToSpeech.LANG_NOT_SUPPORTED:
					return "Language Not Supported";
			}
			return "Unknown error";
		}

		/**
		 * "female" must be tested before "male" because it contains "male"; e.g. "x-female-1"
		 * gives "F". The match is case-sensitive, and anything unmatched gives "U".
		 */
		private String genderFromName(String s)
		{
			if (s.contains("female"))
				return "F";
			if (s.contains("SMTf"))
				return "F";
			if (s.contains("male"))
				return "M";
			if (s.contains("SMTm"))
				return "M";
			return "U";
		}

		/**
		 * Among acceptable voices keeps the highest getQuality; on a tie the first voice iterated
		 * wins. Returns null before init, when the engine gives no voice set, or when nothing
		 * matches.
		 */
		private Voice getBestVoiceForLanguage(String language)
		{
			if (tts == null)
			{
				DiagnosticLog.info(this, "getBestVoiceForLanguage: TTS is not initialized yet");
				return null;
			}

			Voice best = null;
			Set<Voice> voices = tts.getVoices();
			if (voices == null)
				return null;
			for (Voice voice : voices)
			{
				if (voiceAcceptable(voice, language))
				{
					DiagnosticLog.debug(this, "Found TTS voice - name: " + voice.getName() + " quality " + voice.getQuality());
					if (best == null || voice.getQuality() > best.getQuality())
						best = voice;
				}
			}
			return best;
		}

		/**
		 * Exact, case-sensitive match on Voice.getName; the first match is returned.
		 */
		private Voice getVoiceByName(String name)
		{
			if (tts == null)
			{
				DiagnosticLog.info(this, "getVoiceByName: TTS is not initialized yet");
				return null;
			}

			Set<Voice> voices = tts.getVoices();
			if (voices == null)
				return null;
			for (Voice voice : voices)
			{
				if (voice.getName().equals(name))
				{
					return voice;
				}
			}
			return null;
		}

		/**
		 * Built once, guarded by countryCodes: maps upper-cased three-letter country codes to
		 * two-letter ones and three-letter language codes to two-letter ones, e.g. "HRV" to "HR"
		 * and "hrv" to "hr".
		 */
		private void initCountryCodeMapping()
		{
			if (countryCodes != null)
				return;

			String countries[] = Locale.getISOCountries();

			countryCodes = new HashMap<>();

			for (String country : countries)
			{
				Locale l = new Locale("", country);
				countryCodes.put(l.getISO3Country().toUpperCase(Locale.US), l.getCountry());
			}

			String languages[] = Locale.getISOLanguages();
			languageCodes = new HashMap<>();

			for (String lang : languages)
			{
				Locale l = new Locale(lang, "");
				languageCodes.put(l.getISO3Language(), l.getLanguage());
			}
		}

		/**
		 * TextToSpeech starts asynchronously, so the listener may run after this method returns;
		 * audioFocusHelper is built at once, whatever onInit later reports.
		 */
		private void initializeEngine(Context context)
		{
			tts = new TextToSpeech(context, status ->
			{
				DiagnosticLog.debug("TTS onInit " + status);
				if (status == TextToSpeech.ERROR)
				{
					tts = null;
					this.status = -1;
				}
				else
				{
					// Skips listener and executor setup if tts has already been cleared, e.g. by
					// destroy, before the callback runs.
					if(tts != null)
					{
						tts.setOnUtteranceProgressListener(AndroidTtsEngine.this);
						executor = Executors.newSingleThreadScheduledExecutor();
					}
					this.status = 1;
				}
			});
			audioFocusHelper = AudioUtils.create((AudioManager)context.getSystemService(Context.AUDIO_SERVICE));
		}

		/**
		 * Scheduled tasks call this before acting. A task counts as interrupted when cancel(true)
		 * interrupted its thread, or when abandonAudioFocus cleared currentPrompt or stop
		 * cancelled it.
		 */
		private synchronized boolean interrupted()
		{
			if (Thread.currentThread().isInterrupted())
			{
				DiagnosticLog.warn("TTS: interrupted - thread interrupted");
				return true;
			}
			if (currentPrompt == null || currentPrompt.isCancelled())
			{
				DiagnosticLog.warn("TTS: interrupted - prompt = " + currentPrompt);
				return true;
			}
			return false;
		}

		/**
		 * Two-letter locales take the fast path, e.g. en + US gives "en_US". Three-letter codes
		 * are mapped back through the tables, falling back to the raw code, so "eng"/"USA" with
		 * underscore false gives "en-US".
		 */
		private String iso2language(Locale loc, boolean underscore)
		{
			String delimiter;
			if (underscore)
				delimiter = "_";
			else
				delimiter = "-";
			if (loc.getCountry().length() == 2 && loc.getLanguage().length() == 2)
			{
				return loc.getLanguage() + delimiter + loc.getCountry().toUpperCase(Locale.US);
			}
			initCountryCodeMapping();

			String isoLanguage = loc.getISO3Language();
			String isoCountry = loc.getISO3Country();

			String lang = (String) languageCodes.get(isoLanguage);

			if (lang == null || lang.isEmpty())
				lang = isoLanguage;

			String country = (String) countryCodes.get(isoCountry);

			if (country == null || country.isEmpty())
				country = isoCountry;

			return lang + delimiter + country;
		}

		/**
		 * 1 once checkPhonetics has found phoneme support for the chosen voice, otherwise 0.
		 */
		public int getEngineFlags()
		{
			return engineFlags;
		}

		public void initialize()
		{
			initializeEngine(context);
		}

		/**
		 * gender is ignored; only the language picks the voice. Phonetic rules and audio
		 * attributes are set before setVoice, and the result is false when tts is not ready or no
		 * voice fits.
		 */
		public boolean initializeVoice(String language, int gender)
		{
			Voice v = getBestVoiceForLanguage(language);

			if (v == null)
			{
				return false;
			}

			DiagnosticLog.debug(this, "TTS initializeVoice: " + v.getName() + " quality " + v.getQuality());
			checkPhonetics(v);
			setupAudio();
			tts.setVoice(v);

			return true;
		}

		public boolean initializeVoiceByName(String voiceDescription)
		{
			// Expects a listVoices entry such as "vname,en_US,F"; any other comma count fails.
			// Only the name is used for the lookup.
			String[] desc = voiceDescription.split(",");
			if(desc.length != 3)
			{
				DiagnosticLog.info(this, "TTS initializeVoiceByName not found " + voiceDescription);
				return false;
			}
			DiagnosticLog.debug(this, "TTS initializeVoiceByName: name=" + desc[0] + " lang=" + desc[1] + " gender=" + desc[2]);

			Voice v = getVoiceByName(desc[0]);

			if (v == null)
			{
				return false;
			}

			DiagnosticLog.debug(this, "TTS initializeVoiceByName- voice found, quality= " + v.getQuality());
			checkPhonetics(v);
			setupAudio();
			tts.setVoice(v);

			return true;
		}

		/**
		 * Also true while a scheduled task (focus request, delay or file synthesis) is still
		 * pending; the prompt is read under the lock because executor threads replace it.
		 */
		public boolean isPlaying()
		{
			if(tts.isSpeaking())
				return true;

			synchronized (this)
			{
				return (currentPrompt != null) &&
						!currentPrompt.isDone() &&
						!currentPrompt.isCancelled();
			}
		}

		/**
		 * gender is ignored, as in initializeVoice.
		 */
		public boolean isVoiceSupported(String language, int gender)
		{
			return getBestVoiceForLanguage(language) != null;
		}

		/**
		 * Keeps the best acceptable voice for each language_COUNTRY and gender pair, then joins
		 * entries as "name,lang_COUNTRY,gender" separated by ';', e.g. "v1,en_US,F;v2,en_US,M".
		 * Entry order follows Hashtable iteration, and the result is empty when no voice fits.
		 */
		public String listVoices(String language)
		{
			Set<Voice> voices = tts.getVoices();
			if (voices == null)
				return "";

			Hashtable<String, Voice> desc = new Hashtable<>(); // language,gender -> best-quality voice
			for (Voice voice : voices)
			{
				if (voiceAcceptable(voice, language))
				{
					DiagnosticLog.debug(this, "TTS listVoices - name: " + voice.getName() + " quality " + voice.getQuality());
					String ISOLanguage = iso2language(voice.getLocale(), true);
					String gender = genderFromName(voice.getName());
					String key = ISOLanguage + "," + gender;

					// A tie in quality keeps the voice stored first.
					if (desc.containsKey(key) && voice.getQuality() <= desc.get(key).getQuality())
						continue;

					desc.put(key, voice);
				}
			}

			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, Voice> stringVoiceEntry : desc.entrySet())
			{
				if (sb.length() > 0)
					sb.append(';');
				sb.append(stringVoiceEntry.getValue().getName());
				sb.append(",");
				sb.append(stringVoiceEntry.getKey());
			}

			return sb.toString();
		}

		@Override
		public void onAudioFocusChange(int focusChange)
		{
			// Transient or permanent loss stops speech and cancels the prompt; ducking and
			// regained focus need no action.
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ||
					focusChange == AudioManager.AUDIOFOCUS_LOSS)
			{
				stop();
			}
		}

		/**
		 * Any running prompt is stopped first. File mode synthesizes to tts.wav without requesting
		 * focus. Otherwise a first task obtains focus and then schedules speak after voiceDelay
		 * ms. The lock is held until the first task is stored as currentPrompt, so that task
		 * cannot find no prompt and drop itself.
		 */
		public synchronized void play(String text)
		{
			// stop calls the synchronized cancelPlay, which can re-enter because this thread
			// already holds the lock.
			if (isPlaying())
				stop();

			if(CarLinks.getInstance().playToFile())
			{
				setCurrentPrompt(executor.schedule(()->
				{
					Bundle p = new Bundle();
					p.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, this.volume);
					Voice v = tts.getVoice();
					String ssml = toSSML(v, text);
					// The same file is overwritten by each file-mode prompt; onDone reads it and
					// abandonAudioFocus clears it.
					promptFile = new File(AppClass.getInstance().getAppDir(), "tts.wav");
					tts.synthesizeToFile(ssml, p, promptFile,"Arthur");
					DiagnosticLog.debug(this, "TTS: play to file " + ssml);
				} , 0, TimeUnit.MILLISECONDS));
				return;
			}

			setCurrentPrompt(executor.schedule(() ->
			{
				// -1 means the helper's request was refused; abandonAudioFocus still runs to
				// release the plugin's focus and clear the prompt.
				if (requestAudioFocus() == -1)
				{
					DiagnosticLog.warn(this, "TTS: audio focus denied");
					abandonAudioFocus();
					return;
				}
				if(interrupted())
				{
					abandonAudioFocus();
					return;
				}
				// Delay in milliseconds before speaking, taken from the plugin.
				int delay = Plugins.getInstance().voiceDelay();
				// Replaces the finished outer task as currentPrompt, so stop and interrupted act
				// on the delayed speak task.
				setCurrentPrompt(executor.schedule(() ->
				{
					if(interrupted())
					{
						abandonAudioFocus();
						return;
					}
					Bundle p = new Bundle();
					p.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, this.volume);
					Voice v = tts.getVoice();
					String ssml = toSSML(v, text);
					// QUEUE_ADD with utterance id "Arthur"; the end of speech arrives through
					// onDone, onError or onStop.
					tts.speak(ssml, TextToSpeech.QUEUE_ADD, p, "Arthur");
					DiagnosticLog.debug(this, "TTS: " + ssml);

				}, delay, TimeUnit.MILLISECONDS));

			} , 0, TimeUnit.MILLISECONDS));
		}

		synchronized void setCurrentPrompt(ScheduledFuture<?> prompt)
		{
			currentPrompt = prompt;
		}

		public void setVolume(int value)
		{
			// Converts a 0–100 percentage to the 0.0–1.0 volume parameter, e.g. 50 gives 0.5f; the
			// value is not clamped.
			this.volume = value / 100.0f;
		}

		@Override
		public int status()
		{
			return status;
		}

		public void stop()
		{
			// Halts speech in the engine first, then cancels any pending scheduled task and
			// releases focus.
			tts.stop();
			cancelPlay();

		}

		private synchronized void abandonAudioFocus()
		{
			DiagnosticLog.verbose(this, "TTS: abandonAudioFocus");
			// Clearing the prompt makes any task still queued see itself as interrupted.
			currentPrompt = null;
			// A set promptFile marks a file-mode prompt, which requested no focus, so only the
			// file is cleared; otherwise the plugin's focus and the helper's request are released.
			if(promptFile != null)
			{
				promptFile = null;
			}
			else
			{
				Plugins.getInstance().abandonFocus();
				if (focusRequest != null)
				{
					audioFocusHelper.abandonFocus(focusRequest);
					focusRequest = null;
				}
			}
		}


		private void checkPhonetics(Voice voice)
		{
			// Reset first, so a voice without phoneme support leaves phonetics off and toSSML
			// passes text through.
			engineFlags = 0;
			phoneticsEnabled = false;

			// engine with LH+ phoneme support
			if (voice.getFeatures().contains("com.parrot.tts:supportsLnhplus"))
			{
				phoneticsEnabled = true;
				fillLHPToSSMLDictionary();
				engineFlags = 1;
				return;
			}

			// Chosen by the default engine's package, not by the voice's features.
			String engine = tts.getDefaultEngine();
			switch (engine)
			{
				case "com.ivona.tts":
				case "com.svox.pico":
				case "com.svox.classic":
					engineFlags = 1;
					phoneticsEnabled = true;
					fillSampaToSSMLDictionary();
					break;
			}
		}

		private synchronized void cancelPlay()
		{
			if (currentPrompt == null)
				return;

			DiagnosticLog.verbose(this, "TTS: cancelling");
			// cancel(true) interrupts a running task's thread, which interrupted() then reports.
			currentPrompt.cancel(true);

			abandonAudioFocus();
		}

		/**
		 * Rules run in list order on text that contains ESC (\e in the regex). The last rule
		 * escapes bare '&' for SSML but leaves existing "&amp;" alone.
		 */
		private void fillLHPToSSMLDictionary()
		{
			phonetics.clear();
			phonetics.add(new PhoneticRule("\\e\\\\tn=spell\\\\(.*?)\\e\\\\tn=normal\\\\",
					"<say-as interpret-as=\"characters\">$1</say-as>"));
			phonetics.add(new PhoneticRule("\\e\\\\tn=address\\\\(.*?)\\e\\\\tn=normal\\\\",
					"<say-as interpret-as=\"address\">$1</say-as>"));
			// The lazy group turns each ESC/+ … ESC/+ pair into its own LH+ phoneme element.
			phonetics.add(new PhoneticRule("\\e/\\+(.*?)\\e/\\+", "<phoneme alphabet=\"lhp\" ph=\"$1\"/>"));
			phonetics.add(new PhoneticRule("&(?!amp;)", "&amp;"));
		}

		/**
		 * Same rules as the LH+ set except the phoneme alphabet, which is xsampa.
		 */
		private void fillSampaToSSMLDictionary()
		{
			phonetics.clear();
			phonetics.add(new PhoneticRule("\\e\\\\tn=spell\\\\(.*?)\\e\\\\tn=normal\\\\",
					"<say-as interpret-as=\"characters\">$1</say-as>"));
			phonetics.add(new PhoneticRule("\\e\\\\tn=address\\\\(.*?)\\e\\\\tn=normal\\\\",
					"<say-as interpret-as=\"address\">$1</say-as>"));
			phonetics.add(new PhoneticRule("\\e/\\+(.*?)\\e/\\+", "<phoneme alphabet=\"xsampa\" ph=\"$1\"/>"));
			phonetics.add(new PhoneticRule("&(?!amp;)", "&amp;"));
		}

		private boolean localesMatch(String language, Voice voice)
		{
			Locale langLocale = Locale.forLanguageTag(language);
			Locale voiceLocale = voice.getLocale();

			String country = voiceLocale.getCountry();
			String voiceLanguage = voiceLocale.getLanguage();
			// A three-letter voice language means the requested tag is compared in ISO3 form, so
			// "en-US" matches a voice with "eng"/"USA". All comparisons ignore case.
			boolean shortForm = voiceLanguage.length() == 3; // short-form is iso3lang_iso3country

			String requestedCountry;
			String requestedLanguage;
			if(shortForm )
			{
				requestedCountry = langLocale.getISO3Country();
				requestedLanguage = langLocale.getISO3Language();
			}
			else
			{
				requestedCountry = langLocale.getCountry();
				requestedLanguage = langLocale.getLanguage();
			}
			// A bare request such as "en" matches a voice of any country.
			if (requestedCountry.length() == 0) // if no country is specified just check language matching
				return voiceLanguage.equalsIgnoreCase(requestedLanguage);

			return voiceLanguage.equalsIgnoreCase(requestedLanguage) &&
					country.equalsIgnoreCase(requestedCountry);
		}

		/**
		 * Plugin focus comes first and its refusal code is returned as is. If granted, the helper
		 * asks for transient, duckable focus on the plugin's stream, and the result is GRANTED or
		 * -1.
		 */
		private int requestAudioFocus()
		{
			DiagnosticLog.verbose(this, "TTS: requestAudioFocus");
			int ret = Plugins.getInstance().requestFocus();
			if(ret != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
			{
				return ret;
			}
			focusRequest = audioFocusHelper.requestFocus(this, Plugins.getInstance().audioStream(), AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
			return (focusRequest.result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) ? AudioManager.AUDIOFOCUS_REQUEST_GRANTED : -1;
		}

		private void setupAudio()
		{
			// Only API 26 and later; older devices keep the engine's default audio attributes.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				tts.setAudioAttributes(new AudioAttributes.Builder()
						.setLegacyStreamType(Plugins.getInstance().audioStream())
						.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
						.setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE).build());
			}
		}

		private String toSSML(Voice voice, String text)
		{
			// Without phonetics, or without an ESC character, the text goes to the engine
			// unchanged.
			if(!phoneticsEnabled || text.indexOf('\u001B') == -1)
			{
				return text;
			}

			// Everything from U+FDD2 onward is dropped before the rules run.
			int ind = text.indexOf('\uFDD2');
			if(ind != -1)
			{
				text = text.substring(0, ind);
			}

			for (PhoneticRule phoneticRule : phonetics)
			{
				text = text.replaceAll(phoneticRule.pattern, phoneticRule.replacement);
			}

			// The rules' output is wrapped in a speak element tagged with the hyphenated voice
			// locale, e.g. xml:lang="en-US".
			text = String.format(Locale.US, "<speak xml:lang=\"%s\" version=\"1.0\" >%s</speak>", iso2language(voice.getLocale(), false), text);
			DiagnosticLog.debug(this, text);
			return text;
		}

		private boolean voiceAcceptable(Voice voice, String language)
		{
			// Only offline voices of at least QUALITY_LOW whose locale matches the request.
			return !voice.isNetworkConnectionRequired() &&
					voice.getQuality() >= Voice.QUALITY_LOW &&
					localesMatch(language, voice);
		}

		/**
		 * A regex and replacement for String.replaceAll; $1 refers to the pattern's first group.
		 */
		static class PhoneticRule
		{
			final String pattern;
			final String replacement;

			PhoneticRule(String pattern, String replacement)
			{
				this.pattern = pattern;
				this.replacement = replacement;
			}


		}

		/**
		 * Owned by this engine instance and shut down by destroy.
		 */
		private ScheduledExecutorService executor;
		private AudioUtils audioFocusHelper;
		/**
		 * Non-null only while both plugin and helper focus are held.
		 */
		private AudioUtils.AudioFocusRequest focusRequest;
		private File promptFile;

		/**
		 * Raw maps filled lazily by initCountryCodeMapping; languageCodes is built alongside.
		 */
		private HashMap countryCodes;
		private final Context context;
		private HashMap languageCodes;

		/**
		 * The latest scheduled task of play; null when idle or after abandonAudioFocus.
		 */
		private ScheduledFuture currentPrompt;
		private boolean phoneticsEnabled;

		private final ArrayList<PhoneticRule> phonetics = new ArrayList<>();

		private TextToSpeech tts;
		private int engineFlags;
		/**
		 * Volatile because the onInit callback writes it and other threads read it through status.
		 */
		private volatile int status = 0;
		/**
		 * Range 0.0–1.0, passed to every speak or synthesize call.
		 */
		private float volume = 1.f;
	}
	
}
