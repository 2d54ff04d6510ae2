/*
 * Ranks translation-memory entries by how closely their source text matches a query. findMatches
 * tokenizes the query three ways and passes each internal entry, plus each string of an attached
 * LegacyTM, to scoreEntry. scoreEntry applies a stemmed similarity threshold, asks qualifies
 * whether the entry can still enter the list, and calls insertMatch to keep the eight best sorted.
 * The query tokens and the match list are instance state, so scoreEntry only works after
 * findMatches has set them.
 */
package com.selsaza.psnext.help;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.omegat.core.data.LegacyTM;
import org.omegat.core.data.StringEntry;
import org.omegat.core.matching.FuzzyMatcher;
import org.omegat.core.matching.ISimilarityCalculator;
import org.omegat.core.matching.ITokenizer;
import org.omegat.core.matching.LevenshteinDistance;
import org.omegat.core.matching.NearString;
import org.omegat.core.matching.Tokenizer;
import org.omegat.util.Language;
import org.omegat.util.StringUtil;
import org.omegat.util.Token;

public class TMXMatchFinder 
 {
  /**
   * Static and replaced by every constructor and every reset, so all finders and the dialog's
   * highlighting share whichever Tokenizer was created last.
   */
  private static ITokenizer tokenizer = new Tokenizer();
  private StringEntry sourceEntry;
  /**
   * Sorted best first by insertMatch, capped at eight, and cleared by reset at the start of each
   * search.
   */
  private List<NearString> nearMatches = new ArrayList<NearString> (6);
  private ISimilarityCalculator similarityCalculator = new LevenshteinDistance();
  
  /**
   * Stemmed, unstemmed and exact tokenizations of the query, set by findMatches and read by
   * scoreEntry for every candidate.
   */
  private Token[] queryTokens;
  private Token[] queryTokensNoStem;
  private Token[] queryTokensExact;


  public List<StringEntry> entries = new ArrayList<StringEntry>();
  public LegacyTM legacyTM;

  public TMXMatchFinder()
   {
    tokenizer = new Tokenizer();
   }    

  public void reset()
   {
    tokenizer = new Tokenizer();
    nearMatches.clear();
    similarityCalculator = new LevenshteinDistance();    
   }

  public void setLegacyTM(LegacyTM legacyTM) {
	this.legacyTM = legacyTM;
  }

  public void setEntries(List<StringEntry> entries) {
	this.entries = entries;
  }
  
  /**
   * Appends an entry unless one with equal source text and equal translation is already listed, so
   * the same pair is never stored twice through this method.
   */
  public void addEntry(StringEntry e1)
   {
	  for (StringEntry e2 : entries)
	   {
		  if (e2.getSrcText().equals(e1.getSrcText()))
		   {
			  if (e2.getTranslation().equals(e1.getTranslation()))
			   {
				  return;
			   }
		   }
	   }
	  entries.add(e1);
	 }

  public List<StringEntry> getEntries() {
	return entries;
  }

  public LegacyTM getLegacyTM() {
	return legacyTM;
  }

  static public ITokenizer getTokenizer() 
   {
    return tokenizer;
   }
  
  
  /**
   * Returns null when the query yields no stemmed word tokens. Otherwise it returns the
   * nearMatches list object itself, which the next call clears and refills.
   */
  public List<NearString> findMatches(StringEntry en) throws IOException
   {
	  reset();
	
	  new Language("EN-US");
    this.sourceEntry = en;

	  //tokenize query
	  queryTokens = getTokenizer().tokenizeWords(this.sourceEntry.getSrcText(), ITokenizer.StemmingMode.MATCHING);
	  if (queryTokens.length == 0)
		  return null;
	  
	  queryTokensNoStem = getTokenizer().tokenizeWords(this.sourceEntry.getSrcText(), ITokenizer.StemmingMode.NONE);
	  queryTokensExact = getTokenizer().tokenizeAllExactly(this.sourceEntry.getSrcText());

	  for (StringEntry se:entries)
	   {
	    if (StringUtil.isEmpty(se.getTranslation()))
	     continue;
	    // Identity check only: an equal but distinct entry is still scored.
	    if (se == this.sourceEntry) 
	  	  continue;
	    scoreEntry(se, "internal tmx");
	   }

	  if (legacyTM != null)
	   {
      List<StringEntry> imported = (List<StringEntry>) (List) legacyTM.getStrings();
      for (StringEntry se:imported)
       {
        if (StringUtil.isEmpty(se.getTranslation()))
         continue;
	      scoreEntry(se, legacyTM.getName());
       }
	   }

	  for (NearString ns : nearMatches)
	   {
	    // Per-token similarity data is built only for kept matches, from exact tokens of query and
	    // candidate; the dialog reads it to colour tokens.
	    ns.attr = FuzzyMatcher.buildSimilarityData(queryTokensExact, getTokenizer().tokenizeAllExactly(ns.str.getSrcText()));
	   }
	
	  return nearMatches;
   }

  public void scoreEntry(StringEntry se, String proj)
   {
	   Token[] candTokens = getTokenizer().tokenizeWords(se.getSrcText(), ITokenizer.StemmingMode.MATCHING);
	   if (candTokens.length == 0)
		   return;

     // The stemmed score sets the threshold and primary rank, and the unstemmed score breaks ties.
     // The exact score is computed only once qualifies admits the entry.
     int curMainScore = computeScore (queryTokens, candTokens);
     // threshold
     if (curMainScore < 30)
      return;
	   
     Token[] candTokensUnstemmed = getTokenizer().tokenizeWords(se.getSrcText(), ITokenizer.StemmingMode.NONE);
	   int curPenaltyScore = computeScore (queryTokensNoStem, candTokensUnstemmed);

	   if (qualifies (curMainScore, curPenaltyScore))
	    {
	     // calculate the exact score only for qualifying entries
	     Token[] sourceExact = getTokenizer().tokenizeAllExactly(se.getSrcText());
	     int curExactScore = computeScore (queryTokensExact, sourceExact);

	     insertMatch (se, curMainScore, curPenaltyScore, curExactScore, null, proj);
	   }
   }

  
  /**
   * Turns a token edit distance into an integer percentage of the longer sequence: 4 query and 5
   * candidate tokens at distance 2 give (5 - 2) * 100 / 5 = 60.
   */
  public int computeScore(Token[] queryTokens, Token[] candTokens)
   {
	  // calculate a similarity score
	  int dist = similarityCalculator.compute(queryTokens, candTokens);
	  int mainScore = (Math.max(queryTokens.length, candTokens.length) - dist) * 100 / Math.max(queryTokens.length, candTokens.length);
	   
	  return mainScore;
   }

  public boolean qualifies(int mainScore, int penaltyScore) 
  {
    // With fewer than eight matches anything above the threshold qualifies, matching the cap that
    // insertMatch keeps.
    if(this.nearMatches.size()<8)
				return true;
    // The full list is sorted best first, so its last entry is the weakest. A candidate must beat
    // it on main score, or tie it and match or beat its unstemmed score.
    NearString last = this.nearMatches.get(this.nearMatches.size()-1);
    if(last.score<mainScore)
				return true;
    if(last.score>mainScore)
      return false;
    return (last.scoreNoStem<=penaltyScore);
   }

  /**
   * Inserts before the first entry that ranks strictly lower by score, then scoreNoStem, then
   * adjustedScore, so ties go after existing entries. Example: scores 80 and 60 plus a new 70 stop
   * at index 1.
   */
  public void insertMatch(StringEntry str, int score, int score2, int finalScore, byte[] sim, String proj) 
   {
       int i=0;
       for(;i<this.nearMatches.size();i++)
        {
         NearString s = (NearString) this.nearMatches.get(i);
         if(s.score<score)
          break;
        if(s.score==score)
         {
          if (s.scoreNoStem<score2)
           break;
          if (s.scoreNoStem==score2)
           {
            if (s.adjustedScore<finalScore)
             break;
           }
         }
       }
       this.nearMatches.add(i, new NearString(str, score, score2, finalScore, sim, proj));
       // Removing the last entry keeps the eight best; a newcomer placed at the end is itself
       // removed here.
       if(this.nearMatches.size()>8)
        this.nearMatches.remove(this.nearMatches.size()-1);
   }


 }
