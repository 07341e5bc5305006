/*
 * Turns the official timetable page into Show records. It finds the day sections and the time
 * slots inside each one, and rejects pages whose title year, days or lineup size differ from what
 * is expected. parse first replaces dash and space entities. SECTION then splits the page at each
 * day heading, SLOT reads the slots of one section, and text strips markup from the captured
 * fragments.
 */
package eu.cytero.fan;

import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Extracts the official weekend timetable from the festival website HTML. */
public final class TimetableParser {
    public record Show(String id,String title,String start,String end,String country){}
    /**
     * Group 3 is matched lazily up to the next h2 or the end of the page, so each section holds
     * only its own day's slots.
     */
    private static final Pattern SECTION=Pattern.compile("<h2[^>]*>\\s*(Friday|Saturday|Sunday)\\s+(\\d{1,2})\\s+October\\s*</h2>(.*?)(?=<h2|$)",Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
    /**
     * Matches text like 20.30 – 21.45: <strong>Name</strong> (NL); the country in parentheses is
     * optional.
     */
    private static final Pattern SLOT=Pattern.compile("(\\d{2})[.:](\\d{2})\\s*[–—-]\\s*(\\d{2})[.:](\\d{2})\\s*:\\s*<strong[^>]*>(.*?)</strong>\\s*(?:\\(([^<)]*)\\))?",Pattern.CASE_INSENSITIVE|Pattern.DOTALL);

    public static List<Show> parse(String page){
        if(!Pattern.compile("<title>[^<]*2026[^<]*</title>",Pattern.CASE_INSENSITIVE).matcher(page).find())throw new IllegalArgumentException("This app supports the 2026 edition only.");
        // Dash entities become literal dashes, so the dash class in SLOT can match them.
        page=page.replace("&#8211;","–").replace("&ndash;","–").replace("&#8212;","—").replace("&nbsp;"," ");

        // Day numbers 2, 3 and 4 must pair with Friday, Saturday and Sunday. End must be after
        // start on the same day, so an hour like 25 or a slot past midnight throws. The id is the
        // lowercased title with runs of other characters turned into hyphens, so Sister Rosa & Co
        // gives band-sister-rosa-co; a repeated id throws.
        List<Show>out=new ArrayList<>();Set<String>ids=new HashSet<>();Matcher sections=SECTION.matcher(page);int days=0;while(sections.find()){int day=Integer.parseInt(sections.group(2));if(day<2||day>4||!sections.group(1).equalsIgnoreCase(new String[]{"Friday","Saturday","Sunday"}[day-2]))throw new IllegalArgumentException("Unexpected festival dates.");days++;Matcher slots=SLOT.matcher(sections.group(3));while(slots.find()){String artist=text(slots.group(5)),start=String.format(Locale.ROOT,"2026-10-%02dT%s:%s",day,slots.group(1),slots.group(2)),end=String.format(Locale.ROOT,"2026-10-%02dT%s:%s",day,slots.group(3),slots.group(4));try{if(!LocalDateTime.parse(end).isAfter(LocalDateTime.parse(start))||artist.isBlank())throw new IllegalArgumentException("Invalid performance times.");}catch(DateTimeException e){throw new IllegalArgumentException("Invalid performance times.",e);}String id="band-"+artist.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+","-");if(!ids.add(id))throw new IllegalArgumentException("Duplicate performance.");out.add(new Show(id,artist,start,end,text(slots.group(6))));}}
        // Exactly 3 day sections and 14 shows are required.
        if(days!=3||out.size()!=14)throw new IllegalArgumentException("The website format or lineup differs. Open the official timetable to check it.");return out;}

    /**
     * Null, as for an absent country group, becomes an empty string.
     */
    private static String text(String html){if(html==null)return"";html=html.replaceAll("<[^>]+>","");return html.replace("&amp;","&").replace("&#039;","'").replace("&quot;","\"").trim();}}
