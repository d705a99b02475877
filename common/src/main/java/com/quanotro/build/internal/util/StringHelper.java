/*
 * Provides string utilities through one shared instance made lazily by getDefault: replacement,
 * token merging, quoting, splitting and wildcard matching. The String replace finds one occurrence
 * ignoring case and hands the remainder to the StringBuffer overload, which replaces exact-case
 * matches. wildcard builds a fresh WildCard matcher for each call.
 */
package com.quanotro.build.internal.util;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class StringHelper 
{
    private static StringHelper instance = null;
    
    private StringHelper()
    {
        
    }
     
    public static StringHelper getDefault()
    {
        // Creates the instance on the first call and returns that same one afterwards.
        instance = (instance == null) ? new StringHelper() : instance;
        return instance;        
    }
    
    /////////////////////////////////////////////////////////////////////////////////////////////////////
    //                              Public 
    /////////////////////////////////////////////////////////////////////////////////////////////////////
    
    // The first occurrence is found case-insensitively; the rest are replaced case-sensitively.
    public String replace(String str_in, String substr_in, String repstr_in)
    {
        int pos = -1;
        int strLength = 0;
        String lowstr, lowsubstr;
        StringBuffer buf;
        
        // A null string, or a null or blank search text, returns the input unchanged.
        if ((str_in != null) && (substr_in != null) && (substr_in.trim().compareTo("") != 0)){
            lowstr = str_in.toLowerCase(); 
            lowsubstr = substr_in.toLowerCase();
            
            // For replace("Foo foo FOO", "foo", "x"), the lowered copy finds position 0, giving
            // "x" plus the buffer overload's result on " foo FOO", which turns only the exact
            // "foo" into "x": "x x FOO".
            pos = lowstr.indexOf(lowsubstr);
            if (pos != -1) {
                strLength = substr_in.length();
                
                buf = new StringBuffer(); 
                // Uses substr_in's length at a position found in the lowered copy, which assumes
                // lowercasing keeps the length.
                // The rest, after the replaced text, is scanned for the further occurrences.
                buf.append(str_in.substring(0, pos)).append(repstr_in);
                
                return buf.append(this.replace(new StringBuffer(str_in.substring(pos + strLength)), substr_in, repstr_in)).toString();
            }
            else
            {
                return str_in;  
            }
        }
        else
        {
            return str_in;
        }
    }

    public String replace(StringBuffer buf_in, String substr_in, String repstr_in)
    {
        int pos = -1;
        
        if ((buf_in != null) && (substr_in != null) && (substr_in.trim().compareTo("") != 0)){            
            // Every occurrence, left to right; the inserted text is not scanned again.
            pos = buf_in.toString().indexOf(substr_in);
            if (pos != -1) {
                
                return buf_in.toString().replace(substr_in, repstr_in);
            }
            else
            {
                return buf_in.toString();  
            }
        }
        else
        {
            // Unlike the String overload, null or blank arguments give null here; the String
            // overload never reaches this case, since it has already checked substr_in and passes
            // a non-null buffer.
            return null;
        }
    }

    public String merge(String str1_in, String str2_in)
    {   
        return this.merge(str1_in, str2_in, null);
    }

    // Appends to str1_in every token of str2_in that it does not already contain.
    public String merge(String str1_in, String str2_in, String del_in)
    {
        String token1,token2,del;
        StringTokenizer st1,st2;
        boolean found;
        StringBuffer result;
        
        // A null first string returns the second one as it is, untrimmed.
        if (str1_in == null)
        {
            return str2_in;
        }  
        else
        {
            // With no delimiter, tokens split on StringTokenizer's default whitespace set, but new
            // tokens are joined with a single space, so merge("a b", "b c") gives "a b c".
            del = (del_in == null) ? " " : del_in;
            
            result = new StringBuffer(str1_in.trim());
            st2 = ( del_in == null ) ? new StringTokenizer(str2_in):new StringTokenizer(str2_in, del_in);
            while (st2.hasMoreTokens())
            {
                token2 = st2.nextToken().trim();
                found = false;                
                // Each str2 token is checked only against the original str1, so repeats within
                // str2 are all appended: merging "a" with "b b" gives "a b b".
                st1 = ( del_in == null ) ? new StringTokenizer(str1_in):new StringTokenizer(str1_in, del_in);
                while (st1.hasMoreTokens())
                {
                    token1 = st1.nextToken().trim();
                    if (token1.equals(token2))
                    {
                        found = true;
                        break;
                    }
                }
                if (!found)
                {
                    result.append(del + token2);
                }
            }
            return result.toString();
        }
    }
    
    public String addDoubleQuotes(String in)
    {
        // Only a space triggers quoting, so "my file" comes back wrapped in double quotes, while a
        // tab-separated name is returned trimmed but unquoted.
        if (in.trim().indexOf(' ') != -1)
        {
            return '"' + in.trim() + '"';
        }
        else
        {
            return in.trim();
        }
    }
   
    public String[] split(String str, String deli)
    {
        List<String> result = new ArrayList<String>();
        // Every character of deli is a separator; tokens are trimmed and blank ones dropped, so
        // split("a, ,b", ",") gives {"a", "b"}.
        StringTokenizer st = new StringTokenizer(str, deli);
        String token;
        
        while (st.hasMoreTokens()) {
            token = st.nextToken().trim();
            if (!token.equals("")) {            
                result.add(token);
            }
        }
        
        return result.toArray(new String[result.size()]);
    }

    public String stripDoubleQuotes(String in)
    {
        // At most one quote is removed from each end, independently; the trimmed input must be
        // non-empty, and a lone quote character is emptied before the end check, which then has no
        // character to read.
        String temp = in.trim();
        if (temp.charAt(0) == '"')
        {
            temp = temp.substring(1);
        }
        if (temp.charAt(temp.length() - 1) == '"')
        {
            temp = temp.substring(0, temp.length() - 1);
        }
        return temp;
    }
    
    public boolean wildcard(String pattern_in, String str_in)
    {
        // match(0, 0) tests the whole pattern against the whole string, case-sensitively; for
        // example wildcard("*.java", "Foo.java") is true.
        WildCard regex = new WildCard(pattern_in, str_in);
        return regex.match(0, 0);        
    }   
}
