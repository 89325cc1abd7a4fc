/*
 * Shares one lazily compiled Pattern per regex string: of() looks up or creates the instance in a
 * synchronized cache, and getPattern() compiles the pattern on first use and reuses it after that.
 */
package com.torlelin.utils;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.map.ReferenceMap;

public class CompiledRegex {
    /**
     * The default ReferenceMap holds values by soft reference, so unused entries may be cleared
     * under memory pressure and then recreated by the next of().
     */
    private static final Map<String, CompiledRegex> cache = new ReferenceMap();
    private String regex;
    private Pattern compiled;
    
    public static CompiledRegex of(String regex)
    {
        regex = regex.intern();
        CompiledRegex result;
        
        synchronized (cache)
        {
            result = cache.get(regex);
            
            if (result == null)
            {
                result = new CompiledRegex(regex);
                cache.put(regex, result);
            }
        }
        
        return result;
    }
    
    private CompiledRegex(String regex)
    {
        this.regex = regex;
        compiled = null;
    }
    
    /**
     * Synchronized so that concurrent first calls compile the pattern only once.
     */
    public synchronized Pattern getPattern()
    {
        if (compiled == null)
            compiled = Pattern.compile(regex);
        
        return compiled;
    }
    
    public Matcher matcher(CharSequence input)
    {
        return getPattern().matcher(input);
    }
    
    @Override
    public String toString()
    {
        return regex;
    }
}
