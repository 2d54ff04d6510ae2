package com.selsaza.psnext.util;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.collaboration.ExtForumPostDocument;
import com.selsaza.psnext.framework.GlobalUserOptions;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SandboxSnapshotProcessor;
import com.selsaza.psnext.framework.UserOptions;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A LocalizableString is a string in a given language along with strings for
 * the same entity in multiple languages. The original language/string is
 * generally referred to as the "original" or "base" string and the translations
 * are referred to as "overrides".
 */

public class LocalizableString implements Externalizable, Cloneable {

  /**
   * An interface for getting and attaching a document.
   */
  public interface DocumentContainer {
    /**
     * Finds a document.
     *
     * @param docName
     *            the name of the document to find
     * @param expectExists
     *            whether the document is expected to exist
     * @return the document
     */
    ExtForumPostDocument findDocument(String docName, boolean expectExists);

    /**
     * Gives the name to use if a document is attached.
     *
     * @return the name to give
     */
    String getDocumentName();

    /**
     * Attaches a document.
     *
     * @param sb
     *            the sandbox within which to execute
     * @param docFileName
     *            the name of the file to attach
     */
    void attachDocument(Sandbox sb, String docFileName);
  }

  /**
   * This class is used to record the language (ie. "de" or "fr") and override
   * string (in the language in question) for a given object.
   */
  public static class OverrideStringInfo implements Externalizable {
    /**
     * Fixed serial id; the wire format is defined by writeExternal/readExternal, not by default
     * serialization.
     */
    public static final long serialVersionUID = -1; // Externalizable

    private String language;
    private String text;

    public OverrideStringInfo() {
    } // Externalizable

    public OverrideStringInfo(final String language, final String text) {
      this.language = language;
      this.text = text;
    }

    public OverrideStringInfo(final OverrideStringInfo o) {
      this.language = o.language;
      this.text = o.text;
    }

    public String getLanguage() { return this.language; }
    public String getText() { return this.text; }
    public void setText(final String s) { this.text = s; }

    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
      // Format version 0; readExternal reads it but ignores it, so any change to the field layout
      // needs a new version number and a branch in readExternal.
      out.writeInt(0); // version
      out.writeObject(this.language);
      out.writeObject(this.text);
    }

    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
      // The version is read only to keep the stream in step with what writeExternal wrote.
      @SuppressWarnings("unused")
      final int pstype_version = in.readInt();
      this.language = (String)in.readObject();
      this.text = (String)in.readObject();
    }

    public static String textOf(final OverrideStringInfo osi) { return osi.text; }
    public static String languageOf(final OverrideStringInfo osi) { return osi.language; }
  }

  public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("util.LocalizableString");

  public static final long serialVersionUID = -1; // Externalizable

  public String baseString;
  public List<OverrideStringInfo> overrides;
  public String uid;

  public LocalizableString() {
  } // Externalizable

  public LocalizableString(final String s) {
    this.baseString = s;
  }

  /**
   * Copies the override entries one by one, so editing an override on the copy leaves the source
   * untouched. The list is only created when the source has one, which keeps isNull() the same on
   * both.
   */
  public LocalizableString(final LocalizableString ls) {
    Verify.check(ls != null, "Shouldn't be cloning a null LocalizableString.");
    if (ls != null) {
      this.baseString = ls.getBase();
      if (ls.overrides == null) {
        if (this.overrides != null)
          clearOverrides();
      } else {
        if (this.overrides == null)
          initOverrides();
        // Copies each entry rather than sharing the source's OverrideStringInfo objects, because
        // setText would otherwise change both strings.
        for (final OverrideStringInfo osi : ls.overrides)
          this.overrides.add(new OverrideStringInfo(osi));
      }
      // The uid is copied as well, so a clone still has the source's identity until reset() or
      // setUid(null).
      this.uid = ls.uid;
    }
  }

  /**
   * <p>
   * Use this for display so the desired language (if any) is picked.
   */
  @Override
  public String toString() {
    return getLocalized();
  }

  /**
   * Get the desired language. If it is not available override, pick the base
   * language.
   *
   * @return current UI language string
   */
  public String getLocalized() {
    return getForLocale(Util.getUiLanguage());
  }

  /**
   * Does this LocalizableString match the provided string?
   *
   * @param s
   *            the string to match
   * @return true if the base or one of the override strings matches the string,
   *         false otherwise.
   */
  /** The text in the display language (see getLocalized). */
  public String getText() {
    return getLocalized();
  }

  public boolean matches(final String s) {
    // Compares exact, case-sensitive text. A null base can only match when no override matches,
    // and the result is then false.
    if (this.baseString != null && this.baseString.equals(s))
      return true;
    if (this.overrides != null)
      for (final OverrideStringInfo o : this.overrides)
        if (OverrideStringInfo.textOf(o).equals(s))
          return true;
    return false;
  }

  /**
   * Sets the string. Once a base string exists, the override of the current
   * UI language is set instead if that override already exists or the client
   * is in translation mode; otherwise the base string is set.
   *
   * @param s
   */
  public void setValue(final String s) {
    // This may run without a client, so check for null.
    if (this.baseString == null || this.baseString.length() <= 0
        || getOverride(Util.getUiLanguage()) == null
        && (!Util.isClient() || Client.getUserOptions() == null
            || !Client.getUserOptions().getGlobalOptions().isWorkflowStyleEnabled()))
      this.baseString = s;
    else
      setOverride(Util.getUiLanguage(), s);
  }

  // ---- the same under the other names they are called by ----

  /** Text gathered for the embedded language strings while a value is built; not stored. */
  private transient String accumulatedText;

  public String getAccumulatedText() { return this.accumulatedText; }
  public void setAccumulatedText(final String s) { this.accumulatedText = s; }

  public void setText(final String s) { setValue(s); }
  public void setLocalized(final String s) { setValue(s); }
  /** The text in the display language. */
  public String getValue() { return getLocalized(); }
  public String localize() { return getLocalized(); }
  public boolean isEmpty4() { return isEmpty(); }
  public boolean matchesText(final String s) { return matches(s); }
  public void clearTranslations() { clearOverrides(); }

  /** Drops the uid, so a copy no longer shares its identity with the original. */
  public void clearInternalId() { this.uid = null; }
  public void resetIds() { clearInternalId(); }
  public void resetInternalIds() { clearInternalId(); }

  /** Removes the whole content: the base, the translations and the uid. */
  public void clear() {
    this.baseString = null;
    this.overrides = null;
    this.uid = null;
  }

  public boolean isEmpty() {
    // A base of only whitespace counts as empty. An overrides list that exists but has no entries
    // also counts as empty. Compare isNull(), which only checks for null fields.
    return (this.baseString == null || this.baseString.trim().length() == 0)
        && (this.overrides == null || this.overrides.isEmpty());
  }

  /**
   * Delete all overrides.
   */
  public void clearOverrides() {
    if (this.overrides != null) {
      this.overrides.clear();
      this.overrides = null;
    }
  }

  /**
   * This gets the string for a specified language, falling back to the base
   * string if need be.
   *
   * @param language
   *            language string
   * @return localized string in given language
   */
  public String getForLocale(final String language) {
    // Returns "" rather than null when neither an override nor a base exists, because getBase()
    // never returns null.
    String retval = getOverride(language);

    if (retval == null)
      retval = getBase();

    return retval;
  }

  /**
   * Build the tagged string of this LocalizableString without its uid.
   *
   * @return the base string tagged with &lt;xx&gt; followed by the override
   *         strings tagged with their language
   */
  public String toTaggedString() {
    return buildTaggedString(false);
  }

  /**
   * Build the tagged string of this LocalizableString.
   *
   * @param includeUid
   *            if true, include LocalizableString's uid tagged with &lt;UID&gt;.
   * @return the optional uid, the base string tagged with &lt;xx&gt; and the
   *         override strings tagged with their language
   */
  public String buildTaggedString(final boolean includeUid) {

    // Example: uid "a1", base "Hi", override de "Hallo" with includeUid true gives
    // "<UID>a1<xx>Hi<de>Hallo". parseTaggedString reads this format back.
    String s = ""; // Construct a tag string for the document element's
    // contents.

    // If uid is null or empty, don't include it.
    if (includeUid && this.uid != null && this.uid.length() > 0)
      s += "<UID>" + this.uid;

    // If baseString is null or empty, do not include it.
    String xxStr = this.baseString;
    // An empty base is left out, so parsing the result gives no "xx" section and leaves the
    // existing base unchanged.
    if (xxStr != null && xxStr.length() > 0)
      s += "<xx>" + xxStr;

    // If overrides is null, then dont attempt to build the override strings.
    if (this.overrides != null)
      for (final OverrideStringInfo o : this.overrides)
        // If string is null, dont include it
        if (o != null)
          s += "<" + OverrideStringInfo.languageOf(o) + ">"
              + OverrideStringInfo.textOf(o);

    return s;
  }

  /**
   * Parse tagged string into LocalizableString fields, and store the tagged
   * string values into this instance. That is, if the tagged String is
   * &lt;UID&gt;id&lt;xx&gt;this is my base string&lt;en&gt;this is the
   * english&lt;de&gt;this is the german, then the uid will be stored in
   * this.uid, the "&lt;xx&gt;" text will be stored in this.baseString, and the
   * "&lt;en&gt;" and "&lt;de&gt;" texts will be stored as override strings for
   * the specified language.
   *
   * @param tag_string
   */
  public void parseTaggedString(final String tag_string) {
    int count = 0;
    int oldBegin = 0;
    String oldLanguage = null;

    // A "<UID>" prefix must be followed by another tag. Otherwise indexOf returns -1 and substring
    // throws.
    if (tag_string.startsWith("<UID>"))
      // uid starts after the <UID> tag and ends before the next tag.
      this.uid = tag_string.substring(5, tag_string.indexOf('<', 5));

    // Only two lowercase letters count as a language tag, so "<UID>" is never taken as a section.
    // Any "<ab>"-shaped text inside a value will still split that value.
    Pattern pp = Pattern.compile("<([a-z][a-z])>");
    Matcher mp = pp.matcher(tag_string);

    // Each section's text runs from the end of its tag to the start of the next tag. It is stored
    // only when the next tag is found, so the last section is handled after the loop.
    while (mp.find()) {
      // new substring.
      if (count > 0) {
        final int newBegin = mp.start();
        // Overrides are set through setOverride, which requires a base string. A tagged string
        // should therefore have its <xx> section before any language tags.
        if (oldLanguage.equals("xx"))
          this.baseString = tag_string.substring(oldBegin, newBegin);
        else
          setOverride(oldLanguage, tag_string
              .substring(oldBegin, newBegin));
      }
      oldBegin = mp.end();
      oldLanguage = mp.group(1);
      count++;
    }
    // Text without any tag is treated as a plain base string.
    if (count == 0) {// no tags found, so this string is xx.
      this.baseString = tag_string; // use the whole string.
    } else {
      // use substring up to end of string.
      if (oldLanguage.equals("xx"))
        this.baseString = tag_string.substring(oldBegin);
      else
        setOverride(oldLanguage, tag_string.substring(oldBegin));
    }
  }

  /**
   * This gets the string for the specified 2 digit language.
   *
   * @param locale
   *            2 digit language
   * @return localized string in the given language, or null if there is none
   */
  public String getOverride(final String locale) {
    // Languages are compared case-insensitively, so "DE" and "de" name the same override.
    if (this.overrides != null)
      for (final OverrideStringInfo of : this.overrides)
        if (of.getLanguage().compareToIgnoreCase(locale) == 0)
          return of.getText();
    return null;
  }

  /**
   * This stores the string for a specified locale. To clear the override just
   * set changedString to null.
   *
   * @param locale
   *            the two digit locale
   * @param changedString
   *            the new string for that language
   */
  public void setOverride(final String locale, final String changedString) {
    // An override needs a non-empty base, so that getForLocale always has a base to fall back on.
    Verify.check(this.baseString != null && this.baseString.length() != 0, "Can't set an override string before the base string is set");

    if (this.overrides == null)
      initOverrides();

    // Stops at the first entry whose language matches, ignoring case. This keeps at most one entry
    // per language.
    for (final Iterator<OverrideStringInfo> iterator = this.overrides.iterator(); iterator
        .hasNext();) {
      final OverrideStringInfo of = iterator.next();

      if (of.getLanguage().compareToIgnoreCase(locale) == 0) {
        // An empty or null string removes the override, so getForLocale goes back to the base.
        if (changedString == null || changedString.isEmpty())
          iterator.remove();
        else
          of.setText(changedString);
        return;
      }
    }
    final OverrideStringInfo of = new OverrideStringInfo(locale, changedString);
    this.overrides.add(of);
  }

  /**
   * Initialize the overrides to be an empty list.
   */
  public void initOverrides() {
    this.overrides = new ArrayList<>(1);
  }

  /**
   * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
   */
  @Override
  public void writeExternal(final ObjectOutput out) throws IOException {
    // Version 1 adds the uid after the base and overrides. readExternal still accepts version 0
    // streams, which have no uid.
    out.writeInt(1); // version
    out.writeObject(this.baseString);
    out.writeObject(this.overrides);
    // Writing can change this object: a non-empty string that has no uid is given a fresh one, and
    // that uid is written. Snapshot streams are the exception; they leave the uid null.
    if (!isEmpty()) {
      // A non-empty string gets a uid unless it is written to a snapshot.
      if (this.uid == null
          && !(out instanceof SandboxSnapshotProcessor.SnapshotOutputStream)) {
        this.uid = Util.newUid();
      }
    }
    out.writeObject(this.uid);
  }

  @Override
  public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
    final int version = in.readInt();
    this.baseString = (String)in.readObject();
    // Unchecked cast. The list's element type is not checked while reading.
    this.overrides = (List<OverrideStringInfo>)in.readObject();
    if (version > 0)
      this.uid = (String)in.readObject();
  }

  public String getUid() {
    return this.uid;
  }

  public void setUid(final String uid) {
    this.uid = uid;
  }

  /** A built-in string is identified for translation by its resource key, kept as its uid. */
  public void setResourceKey(final String key) {
    setUid(key);
  }

  /**
   * Keeps the text in the current UI language as the new base, drops every translation and clears
   * the uid.
   */
  public void reset() {
    resetWithBase(true);
  }

  public void resetWithBase(final boolean keepBaseInLocale) {
    this.uid = null;
    if (keepBaseInLocale) {
      // The localized text must be read before the overrides are cleared, because it may come from
      // one of them.
      setBase(getLocalized());
      clearOverrides();
    }
  }

  /**
   * True only when both fields are null. A string with an empty base is not null.
   */
  public boolean isNull() {
    return this.baseString == null && this.overrides == null;
  }

  public String getBase() {
    // Never returns null; a missing base is given as "".
    return (this.baseString != null ? this.baseString : "");
  }

  public void setBase(final String s) {
    this.baseString = s;
  }

  public void showStatusBar() {
    final UserOptions uopts = Client.getUserOptions();

    if (uopts != null) {
      final GlobalUserOptions opts = uopts.getGlobalOptions();
      if (opts.isWorkflowStyleEnabled() == true) {
        // The status text pattern gets {0} as the translation language and {1} as the text in that
        // language, with the base when there is no override.
        final Object [] arguments = new Object [2];
        arguments[0] = opts.getHelpUrl();
        arguments[1] = getForLocale(opts.getHelpUrl());
        final MessageFormat mf = new MessageFormat(resourceBundle
            .getString("Status_bar_text_0_1"));
        Client.setStatusText(mf.format(arguments));
      }
    }
  }

  /**
   * @see java.lang.Object#clone()
   */
  @Override
  public Object clone() {
    return new LocalizableString(this);
  }

  /**
   * This subclass of {@link OverrideStringInfo} differs in the return of
   * {@link #getText()}: a count is appended to the base text.
   */
  static class TrialOverrideStringInfo extends OverrideStringInfo {

    /**
     * Starts at 2, so the first trial text is the base name followed by 2. Each incrementCount
     * adds one.
     */
    public int usageCount = 2; // appended to the text: label2, label3 and so on

    /**
     * Create an override string for the trial specified by
     * <code>trialbase</code>.
     */
    public TrialOverrideStringInfo(final String locale, final String trialbase) {
      // The stored text is the base name derived from trialbase. getText then appends the count to
      // it.
      super(locale, NamedItemCollection.Utilities.toBaseName(trialbase));
    }

    /**
     * @return the trial base text followed by the usage count.
     */
    @Override
    public String getText() {
      return super.getText() + this.usageCount;
    }

    public void incrementCount() {
      this.usageCount++;
    }
  }

  /**
   * This class accumulates trial changes of a label: if a base string matches,
   * a trial base is created, and overrides that match get trial overrides.
   * {@link #mergeFrom} may be called repeatedly to bring this in sync with the
   * latest LocalizableString.
   */
  public static class TrialString extends LocalizableString {
    public TrialString(final LocalizableString ls) {
      super(ls);
    }

    /**
     * Modify the label and overrides so that they are identical to those of
     * this trial, and clear the label's uid.
     *
     * @param actualLabel
     *            the label to copy into
     */
    public void copyTo(final LocalizableString actualLabel) {
      // getBase() here returns the trial base plus its count.
      if (this.trialBase != null)
        actualLabel.setBase(getBase());
      if (this.trialOverrides != null) {
        actualLabel.clearOverrides();
        // Walks the languages of this string's original overrides. Each one gets its trial text if
        // it has one, or its current localized text if not.
        for (final OverrideStringInfo o : super.overrides) {
          final String language = o.getLanguage();
          actualLabel.setOverride(language, getTrialOverride(language));
        }
      }
      // The copied label gets a new uid the next time it is written.
      actualLabel.setUid(null);
    }

    /**
     * Determine how to modify this so that it incorporates the changes to the
     * new label.
     *
     * @param newLabel
     *            the new label
     * @return true if something changed
     */
    public boolean mergeFrom(final LocalizableString newLabel) {
      if (newLabel == null)
        return false;
      // Reset on each call, so the return value shows only what this merge changed.
      this.changed = false;
      // If the new override matches the overrides that represent the Trial,
      // we'll incorporate that into the Trial.
      if (super.overrides != null)
        for (final OverrideStringInfo o : super.overrides) {
          final String language = o.getLanguage();
          final String newText = newLabel.getForLocale(language);
          // An override that still equals its current trial text gets its trial count bumped, or a
          // trial is created for it.
          if (Util.stringsEqual(
              getTrialOverride(language), newText))
            addTrialOverride(language);
        }
      // While either the new base string or an override matches the
      // current base string, add a new trial.
      boolean foundMatch = true;
      // Each bump changes getBase(), so the check repeats until no override of the new label, in a
      // language this string has no override for, equals the new trial base.
      while (foundMatch) {
        foundMatch = false;
        // A matching base bumps the trial but does not repeat the loop on its own.
        if (Util.stringsEqual(getBase(), newLabel.getBase()))
          bumpTrial();
        if (newLabel.overrides != null)
          for (final OverrideStringInfo o : newLabel.overrides)
            if (getOverride(o.getLanguage()) == null)
              if (Util.stringsEqual(getBase(), o.getText())) {
                bumpTrial();
                foundMatch = true;
              }
      }
      return this.changed;
    }

    /**
     * This is the trial number to append to the base string
     */
    public int trialCount = 2;
    /**
     * If this is non-null, then it represents a new base string. Otherwise,
     * {@link #getBase()} should be used.
     */
    public String trialBase;
    /**
     * If this is non-null, then this List of OverrideStringInfo objects
     * replaces {@link LocalizableString#overrides}. Then, if any particular
     * override is needed, if the particular language is not in this list, then
     * the string from {@link LocalizableString#getForLocale(String)} is used.
     */
    public List<TrialOverrideStringInfo> trialOverrides;

    public boolean changed = false;

    /**
     * This returns the trial override if there is one for LANGUAGE, falling
     * back to the localized string otherwise.
     *
     * @param language
     *            the desired locale
     * @return if there is a trial override for the specified language, return
     *         it. Otherwise, return the string for that language.
     */
    private String getTrialOverride(final String language) {
      if (this.trialOverrides != null)
        for (final OverrideStringInfo o : this.trialOverrides)
          if (o.getLanguage().compareToIgnoreCase(language) == 0)
            return o.getText();
      return getForLocale(language);
    }

    /**
     * Get the effective trial base string
     */
    @Override
    public String getBase() {
      // Example: trialBase "Label" with trialCount 3 gives "Label3".
      if (this.trialBase != null)
        return this.trialBase + this.trialCount;
      return super.getBase();
    }

    /**
     * Add a trial. If there is no trial base yet, then base the trial on the
     * old label. Otherwise, change the trial number in the string.
     */
    private void bumpTrial() {
      // The first bump only sets the trial base, and the count stays at 2. Later bumps raise the
      // count.
      if (this.trialBase == null) {
        if (super.baseString != null)
          this.trialBase = NamedItemCollection.Utilities.toBaseName(super.baseString);
        else
          this.trialBase = "";
      } else
        ++this.trialCount;
      this.changed = true;
    }

    /**
     * Add an override of the trial for LANGUAGE. If a trial for that language
     * exists, then bump its number. If not, then create one.
     *
     * @param language
     *            the language
     */
    private void addTrialOverride(final String language) {
      // Sized to the number of original overrides, since there is at most one trial per language.
      if (this.trialOverrides == null)
        this.trialOverrides = new ArrayList<>(
            super.overrides != null ? super.overrides.size() : 1);
      TrialOverrideStringInfo newTrialOverride = null;
      for (final TrialOverrideStringInfo tosi : this.trialOverrides)
        if (tosi.getLanguage().compareToIgnoreCase(language) == 0) {
          newTrialOverride = tosi;
          break;
        }
      if (newTrialOverride == null) {
        // A new trial override starts from this language's current localized text.
        newTrialOverride = new TrialOverrideStringInfo(language,
            getForLocale(language));
        this.trialOverrides.add(newTrialOverride);
      } else
        newTrialOverride.incrementCount();
      this.changed = true;
    }
  }
}
