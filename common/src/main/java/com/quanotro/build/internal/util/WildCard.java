/*
 * Matches a whole string against a pattern by walking both from the given indexes. Literal and '?'
 * characters are consumed in pairs. At a '*' the matcher recurses: it first lets the star match
 * nothing, then lets it swallow one more character.
 */
package com.quanotro.build.internal.util;

// Pattern matcher where '*' matches any run of characters and '?' any single character.
class WildCard 
{
    String pattern;
    int patternLength;
    String string;
    int stringLength;

    public WildCard(String patt,String str) 
    {
        pattern = patt;
        patternLength = patt.length();
        string = str;
        stringLength = str.length();
    }

    /**
     * For "a*c" against "abc": 'a' matches, then the star first tries 'c' against 'b' and fails,
     * then advances the string, and 'c' matches 'c' with both ends reached.
     */
    public boolean match(int patternIndex,int stringIndex) 
    {
        while ((patternIndex < patternLength) &&(stringIndex < stringLength) && (pattern.charAt(patternIndex)!='*')) 
        {
           if (pattern.charAt(patternIndex)=='?' || pattern.charAt(patternIndex)==string.charAt(stringIndex)) 
           {
             patternIndex++;
             stringIndex++;
           }
           else
           {
             return false;
           }
        }

        if (patternIndex==patternLength) 
        {
           return stringIndex==stringLength;
        }
        else
        {
           if (pattern.charAt(patternIndex)=='*') 
           {
            if (match(patternIndex+1,stringIndex)) return true;
            if (stringIndex<stringLength && match(patternIndex,stringIndex+1)) return true;
           }
           return false;
        }
    }
}
