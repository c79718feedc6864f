/*
 * Static helpers for text formatting, parsing, and sorting in the client. Number and size
 * formatters turn longs into zero-padded or human-readable strings. Parsers check and clamp
 * numeric input. A static map, filled once when the class loads, backs the lookup that turns
 * timezone IDs into Russian display names for the "ru" language code. Two nested comparators order
 * strings so that embedded numbers sort by value rather than by character. The methods share no
 * mutable state other than that read-only map, and need no particular call order.
 */
package dssl.client.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class StringUtils {
    
    /**
     * Maps IANA-style timezone IDs such as "Europe/Moscow" to Russian display names. It is only
     * read after the static block fills it, and both getTimezoneTranslation overloads read it
     * directly.
     */
    private static Map<String,String> ruTimezoneTranslations = new HashMap<String, String>();
    
    static {
        // Only IDs put here get a Russian name. Any other ID, including a differently cased one,
        // passes through getTimezoneTranslation unchanged, so new zones must be added here to be
        // shown translated.
        ruTimezoneTranslations.put("Africa/Ceuta", "Африка/Сеута");
        ruTimezoneTranslations.put("Africa/Kinshasa", "Африка/Киншаса");
        ruTimezoneTranslations.put("Africa/Lubumbashi", "Африка/Лубуманши");
        ruTimezoneTranslations.put("America/Anchorage", "Америка/Анкорейдж");
        ruTimezoneTranslations.put("America/Araguaina", "Америка/Арагуайна");
        ruTimezoneTranslations.put("America/Argentina/La_Rioja", "Америка/Аргентина/Ла Риойа");
        ruTimezoneTranslations.put("America/Argentina/Rio_Gallegos", "Америка/Аргентина/Рио Галлегос");
        ruTimezoneTranslations.put("America/Argentina/Salta", "Америка/Аргентина/Салта");
        ruTimezoneTranslations.put("America/Argentina/San_Juan", "Америка/Аргентина/Сан Хуан");
        ruTimezoneTranslations.put("America/Argentina/San_Luis", "Америка/Аргентина/Сан Льюис");
        ruTimezoneTranslations.put("America/Argentina/Tucuman", "Америка/Аргентина/Тукуман");
        ruTimezoneTranslations.put("America/Argentina/Ushuaia", "Америка/Аргентина/Ушуая");
        ruTimezoneTranslations.put("America/Bahia", "Америка/Бахая");
        ruTimezoneTranslations.put("America/Bahia_Banderas", "Америка/Бахая Бандерас");
        ruTimezoneTranslations.put("America/Belem", "Америка/Белем");
        ruTimezoneTranslations.put("America/Blanc-Sablon", "Америка/Бланк-Саблон");
        ruTimezoneTranslations.put("America/Boa_Vista", "Америка/Боа Виста");
        ruTimezoneTranslations.put("America/Boise", "Америка/Бойс");
        ruTimezoneTranslations.put("America/Cambridge_Bay", "Америка/Кембридж Бей");
        ruTimezoneTranslations.put("America/Campo_Grande", "Америка/Кампо Гранд");
        ruTimezoneTranslations.put("America/Cancun", "Америка/Канхун");
        ruTimezoneTranslations.put("America/Chicago", "Америка/Чикаго");
        ruTimezoneTranslations.put("America/Chihuahua", "Америка/Чихуахуа");
        ruTimezoneTranslations.put("America/Creston", "Америка/Крестон");
        ruTimezoneTranslations.put("America/Cuiaba", "Америка/Куяба");
        ruTimezoneTranslations.put("America/Danmarkshavn", "Америка/Данмаркшавн");
        ruTimezoneTranslations.put("America/Dawson", "Америка/Доусон");
        ruTimezoneTranslations.put("America/Dawson_Creek", "Америка/Доусон Крик");
        ruTimezoneTranslations.put("America/Denver", "Америка/Денвер");
        ruTimezoneTranslations.put("America/Detroit", "Америка/Детройт");
        ruTimezoneTranslations.put("America/Edmonton", "Америка/Эдмонтон");
        ruTimezoneTranslations.put("America/Eirunepe", "Америка/Эйрунепе");
        ruTimezoneTranslations.put("America/Fortaleza", "Америка/Форталеза");
        ruTimezoneTranslations.put("America/Glace_Bay", "Америка/Грейс Бей");
        ruTimezoneTranslations.put("America/Godthab", "Америка/Годтаб");
        ruTimezoneTranslations.put("America/Goose_Bay", "Америка/Гус Бей");
        ruTimezoneTranslations.put("America/Guayaquil", "Америка/Гуайаквил");
        ruTimezoneTranslations.put("America/Halifax", "Америка/Халифакс");
        ruTimezoneTranslations.put("America/Hermosillo", "Америка/Хермосилло");
        ruTimezoneTranslations.put("America/Indiana/Knox", "Америка/Индиана/Кнокс");
        ruTimezoneTranslations.put("America/Indiana/Marengo", "Америка/Индиана/Маренго");
        ruTimezoneTranslations.put("America/Indiana/Petersburg", "Америка/Индиана/Петербург");
        ruTimezoneTranslations.put("America/Indiana/Tell_City", "Америка/Индиана/Телл-Сити");
        ruTimezoneTranslations.put("America/Indiana/Vevay", "Америка/Индиана/Вивей");
        ruTimezoneTranslations.put("America/Indiana/Vincennes", "Америка/Индиана/Винсеннес");
        ruTimezoneTranslations.put("America/Indiana/Winamac", "Америка/Индиана/Винамак");
        ruTimezoneTranslations.put("America/Inuvik", "Америка/Инувик");
        ruTimezoneTranslations.put("America/Iqaluit", "Америка/Иквалит");
        ruTimezoneTranslations.put("America/Juneau", "Америка/Джуноу");
        ruTimezoneTranslations.put("America/Kentucky/Monticello", "Америка/Кентуки/Монтичелло");
        ruTimezoneTranslations.put("America/Los_Angeles", "Америка/Лос Анджелес");
        ruTimezoneTranslations.put("America/Maceio", "Америка/Масейо");
        ruTimezoneTranslations.put("America/Manaus", "Америка/Манаус");
        ruTimezoneTranslations.put("America/Matamoros", "Америка/Матаморос");
        ruTimezoneTranslations.put("America/Mazatlan", "Америка/Мазатлан");
        ruTimezoneTranslations.put("America/Menominee", "Америка/Меномини");
        ruTimezoneTranslations.put("America/Merida", "Америка/Мерида");
        ruTimezoneTranslations.put("America/Mexico_City", "Америка/Мексико Сити");
        ruTimezoneTranslations.put("America/Moncton", "Америка/Монктон");
        ruTimezoneTranslations.put("America/Monterrey", "Америка/Монтерри");
        ruTimezoneTranslations.put("America/New_York", "Америка/Нью Йорк");
        ruTimezoneTranslations.put("America/Nipigon", "Америка/Нипиго");
        ruTimezoneTranslations.put("America/Nome", "Америка/Ном");
        ruTimezoneTranslations.put("America/Noronha", "Америка/Норонха");
        ruTimezoneTranslations.put("America/North_Dakota/Beulah", "Америка/Северная Дакота/Беула");
        ruTimezoneTranslations.put("America/North_Dakota/Center", "Америка/Северная Дакота/Центр");
        ruTimezoneTranslations.put("America/North_Dakota/New_Salem", "Америка/Северная Дакота/Нью Салем");
        ruTimezoneTranslations.put("America/Ojinaga", "Америка/Оджинага");
        ruTimezoneTranslations.put("America/Pangnirtung", "Америка/Пангниртунг");
        ruTimezoneTranslations.put("America/Phoenix", "Америка/Феникс");
        ruTimezoneTranslations.put("America/Porto_Velho", "Америка/Порто Вело");
        ruTimezoneTranslations.put("America/Rainy_River", "Америка/Райни Ривер");
        ruTimezoneTranslations.put("America/Rankin_Inlet", "Америка/Ранкин Инлет");
        ruTimezoneTranslations.put("America/Recife", "Америка/Рецифе");
        ruTimezoneTranslations.put("America/Regina", "Америка/Реджина");
        ruTimezoneTranslations.put("America/Resolute", "Америка/Резолют");
        ruTimezoneTranslations.put("America/Rio_Branco", "Америка/Рио Бранко");
        ruTimezoneTranslations.put("America/Santa_Isabel", "Америка/Санта Изабель");
        ruTimezoneTranslations.put("America/Santarem", "Америка/Сантарем");
        ruTimezoneTranslations.put("America/Santiago", "Америка/Сантинаго");
        ruTimezoneTranslations.put("America/Sao_Paulo", "Америка/Сао Пауло");
        ruTimezoneTranslations.put("America/Scoresbysund", "Америка/Скорбисунд");
        ruTimezoneTranslations.put("America/Sitka", "Америка/Ситка");
        ruTimezoneTranslations.put("America/St_Johns", "Америка/Св Джонс");
        ruTimezoneTranslations.put("America/Swift_Current", "Америка/Свифт Куррент");
        ruTimezoneTranslations.put("America/Thule", "Америка/Туле");
        ruTimezoneTranslations.put("America/Thunder_Bay", "Америка/Тандер Бей");
        ruTimezoneTranslations.put("America/Tijuana", "Америка/Тихуана");
        ruTimezoneTranslations.put("America/Toronto", "Америка/Торонто");
        ruTimezoneTranslations.put("America/Vancouver", "Америка/Ванкувер");
        ruTimezoneTranslations.put("America/Whitehorse", "Америка/Уайтхорс");
        ruTimezoneTranslations.put("America/Winnipeg", "Америка/Виннипег");
        ruTimezoneTranslations.put("America/Yakutat", "Америка/Йакутат");
        ruTimezoneTranslations.put("America/Yellowknife", "Америка/Йеллоннайф");
        ruTimezoneTranslations.put("Antarctica/Casey", "Антарктика/Кейси");
        ruTimezoneTranslations.put("Antarctica/Davis", "Антарктика/Дэвид");
        ruTimezoneTranslations.put("Antarctica/DumontDUrville", "Антарктика/Думонт Дурвиль");
        ruTimezoneTranslations.put("Antarctica/Macquarie", "Антарктика/Макквайр");
        ruTimezoneTranslations.put("Antarctica/Mawson", "Антарктика/Моусон");
        ruTimezoneTranslations.put("Antarctica/McMurdo", "Антарктика/МакМурдо");
        ruTimezoneTranslations.put("Antarctica/Palmer", "Антарктика/Пальмер");
        ruTimezoneTranslations.put("Antarctica/Rothera", "Антарктика/Ротера");
        ruTimezoneTranslations.put("Antarctica/Syowa", "Антарктика/Суова");
        ruTimezoneTranslations.put("Antarctica/Vostok", "Антарктика/Восток");
        ruTimezoneTranslations.put("Asia/Almaty", "Азия/Алматы");
        ruTimezoneTranslations.put("Asia/Anadyr", "Азия/Анадыр");
        ruTimezoneTranslations.put("Asia/Aqtau", "Азия/Актау");
        ruTimezoneTranslations.put("Asia/Aqtobe", "Азия/Актобе");
        ruTimezoneTranslations.put("Asia/Choibalsan", "Азия/Чойбалсан");
        ruTimezoneTranslations.put("Asia/Hovd", "Азия/Ховд");
        ruTimezoneTranslations.put("Asia/Irkutsk", "Азия/Иркутстк");
        ruTimezoneTranslations.put("Asia/Jakarta", "Азия/Джакарта");
        ruTimezoneTranslations.put("Asia/Jayapura", "Азия/Джаяпура");
        ruTimezoneTranslations.put("Asia/Kamchatka", "Азия/Камчатка");
        ruTimezoneTranslations.put("Asia/Khandyga", "Азия/Хандыга");
        ruTimezoneTranslations.put("Asia/Krasnoyarsk", "Азия/Красноярск");
        ruTimezoneTranslations.put("Asia/Kuala_Lumpur", "Азия/Каула Лумпур");
        ruTimezoneTranslations.put("Asia/Kuching", "Азия/Кучинг");
        ruTimezoneTranslations.put("Asia/Magadan", "Азия/Магадан");
        ruTimezoneTranslations.put("Asia/Makassar", "Азия/Макассар");
        ruTimezoneTranslations.put("Asia/Novokuznetsk", "Азия/Новокузнецк");
        ruTimezoneTranslations.put("Asia/Novosibirsk", "Азия/Новосибирск");
        ruTimezoneTranslations.put("Asia/Omsk", "Азия/Омск");
        ruTimezoneTranslations.put("Asia/Oral", "Азия/Орал");
        ruTimezoneTranslations.put("Asia/Pontianak", "Азия/Понтианак");
        ruTimezoneTranslations.put("Asia/Qyzylorda", "Азия/Кызылорда");
        ruTimezoneTranslations.put("Asia/Sakhalin", "Азия/Сахалин");
        ruTimezoneTranslations.put("Asia/Samarkand", "Азия/Самарканд");
        ruTimezoneTranslations.put("Asia/Shanghai", "Азия/Шанхай");
        ruTimezoneTranslations.put("Asia/Tashkent", "Азия/Ташкент");
        ruTimezoneTranslations.put("Asia/Ulaanbaatar", "Азия/Улан-Батор");
        ruTimezoneTranslations.put("Asia/Urumqi", "Азия/Урумчи");
        ruTimezoneTranslations.put("Asia/Ust-Nera", "Азия/Уст-Нера");
        ruTimezoneTranslations.put("Asia/Vladivostok", "Азия/Владивосток");
        ruTimezoneTranslations.put("Asia/Yakutsk", "Азия/Якутск");
        ruTimezoneTranslations.put("Asia/Yekaterinburg", "Азия/Екатиренбург");
        ruTimezoneTranslations.put("Atlantic/Azores", "Атлантика/Азорские острова");
        ruTimezoneTranslations.put("Atlantic/Canary", "Атлантика/Канарские острова");
        ruTimezoneTranslations.put("Atlantic/Madeira", "Атлантика/Мадейра");
        ruTimezoneTranslations.put("Australia/Adelaide", "Австралия/Аделаида");
        ruTimezoneTranslations.put("Australia/Brisbane", "Австралия/Брисбейн");
        ruTimezoneTranslations.put("Australia/Broken_Hill", "Австралия/Брокен Хилл");
        ruTimezoneTranslations.put("Australia/Currie", "Австралия/Карри");
        ruTimezoneTranslations.put("Australia/Darwin", "Австралия/Дарвин");
        ruTimezoneTranslations.put("Australia/Hobart", "Австралия/Хобарт");
        ruTimezoneTranslations.put("Australia/Lindeman", "Австралия/Линдеман");
        ruTimezoneTranslations.put("Australia/Melbourne", "Австралия/Мельбурн");
        ruTimezoneTranslations.put("Australia/Perth", "Австралия/Перт");
        ruTimezoneTranslations.put("Australia/Sydney", "Австралия/Сидней");
        ruTimezoneTranslations.put("Europe/Berlin", "Европа/Берлин");
        ruTimezoneTranslations.put("Europe/Busingen", "Европа/Бюзинген");
        ruTimezoneTranslations.put("Europe/Kaliningrad", "Европа/Калининград");
        ruTimezoneTranslations.put("Europe/Kiev", "Европа/Киев");
        ruTimezoneTranslations.put("Europe/Lisbon", "Европа/Либсон");
        ruTimezoneTranslations.put("Europe/Madrid", "Европа/Мадрид");
        ruTimezoneTranslations.put("Europe/Moscow", "Европа/Москва");
        ruTimezoneTranslations.put("Europe/Samara", "Европа/Самара");
        ruTimezoneTranslations.put("Europe/Simferopol", "Европа/Симферополь");
        ruTimezoneTranslations.put("Europe/Uzhgorod", "Европа/Ужгород");
        ruTimezoneTranslations.put("Europe/Volgograd", "Европа/Волгоград");
        ruTimezoneTranslations.put("Europe/Zaporozhye", "Европа/Запорожье");
        ruTimezoneTranslations.put("Pacific/Auckland", "Тихий океан/Оклэнд");
        ruTimezoneTranslations.put("Pacific/Enderbury", "Тихий океан/Эндербури");
        ruTimezoneTranslations.put("Pacific/Galapagos", "Тихий океан/Галапагосские острова");
        ruTimezoneTranslations.put("Pacific/Honolulu", "Тихий океан/Гонолулу");
        ruTimezoneTranslations.put("Pacific/Johnston", "Тихий океан/Джонстон");
        ruTimezoneTranslations.put("Pacific/Kosrae", "Тихий океан/Кусаие");
        ruTimezoneTranslations.put("Pacific/Kwajalein", "Тихий океан/Кваджалейн");
        ruTimezoneTranslations.put("Pacific/Majuro", "Тихий океан/Маджуро");
        ruTimezoneTranslations.put("Pacific/Midway", "Тихий океан/Мидуэй");
        ruTimezoneTranslations.put("Pacific/Tahiti", "Тихий океан/Таити");
        ruTimezoneTranslations.put("Pacific/Tarawa", "Тихий океан/Тарава");
        ruTimezoneTranslations.put("Pacific/Wake", "Тихий океан/Уэйк");
    }

    /**
     * Lets Long.valueOf do the parsing and reports whether it threw. Null, "", "1.5" and values
     * past the long range such as "9223372036854775808" all give false. A leading sign, as in
     * "-7", gives true. DigitalComparator relies on this to reject digit runs too long to parse.
     */
    public static boolean isLongValue(String value) {
        try {
            Long.valueOf(value);
            return true;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    /**
     * Left-pads with zeros to a width of three: 0 gives "000", 7 gives "007" and 42 gives "042".
     * Values of 100 or more are returned as plain digits, so 1234 stays "1234" and is never
     * truncated.
     */
    public static String threeDigitString(long a) {
        if (a == 0) {
            return "000";
        } else if (a < 10) {
            return "00" + a;
        } else if (a < 100) {
            return "0" + a;
        } else {
            return String.valueOf(a);
        }
    }

    /**
     * Two-digit counterpart of threeDigitString: 5 gives "05" and 0 gives "00". Values of 10 or
     * more are returned unchanged, so 123 gives "123".
     */
    public static String twoDigitString(long a) {
        if (a == 0) {
            return "00";
        } else if (a < 10) {
            return "0" + a;
        } else {
            return String.valueOf(a);
        }
    }

    /**
     * Zero and negative sizes short-circuit to "0" because log10 is undefined for them.
     */
    public static String readableFileSize(long size) {
        if(size <= 0) return "0";
        final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
        // Picks the unit as floor(log base 1024 of size). For example, 1536 gives
        // log10(1536)/log10(1024) ≈ 1.06, which truncates to 1, so the unit is KB. 1023 gives ≈
        // 0.999, which truncates to 0, so the unit is B.
        int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
        // Divides by 1024^digitGroups and keeps at most one fractional digit, using the default
        // locale's separators. 1536 becomes 1.5, giving "1.5 KB", and 1048576 gives "1 MB".
        return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * Builds a number by treating each char as a base-256 digit, most significant first. "AB"
     * gives 65*256 + 66 = 16706. The empty string gives 0. The accumulator is an int and is only
     * widened to long on return.
     */
    public static long getIdForString(String string) {
        int id = 0;
        for (int i = 0; i < string.length(); i++) {
            id = id * 256 + string.charAt(i);
        }
        return id;
    }

    /**
     * Removes every non-digit from the fixed version text, so "1.0.3" becomes "103" and the result
     * is 103. The -1 default is returned only if the remaining digits cannot be parsed as an int.
     */
    public static int getVersionNameAsInt(){
        String clearVersionName = "1.0.3".replaceAll("\\D+","");
        int versionCode = -1;
        try{
            versionCode = Integer.parseInt(clearVersionName);
        } catch (NumberFormatException e){

        }
        return versionCode;
    }

    /**
     * URLEncoder produces form encoding, in which a space becomes '+'. A literal '+' in the input
     * is already escaped as "%2B", so replacing the remaining '+' with "%20" only affects spaces.
     * For example, "a b+c" becomes "a+b%2Bc" and then "a%20b%2Bc". UTF-8 is a charset every JVM
     * must support, so the fallback of returning the raw value is not reached in practice.
     */
    public static String encodeForPost(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replaceAll("\\+", "%20");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
    
    /**
     * A null timezone returns null before lang is examined. lang itself must be non-null because
     * equals is called on it. Only the exact code "ru" selects a table. Any other language, and
     * any ID missing from the table, returns the input string unchanged, so the caller always gets
     * a usable name.
     */
    public static String getTimezoneTranslation( String timezone, String lang ){
        if ( timezone == null ) return null;
        Map<String,String> translations = null;
        if ( lang.equals("ru") ){
            translations = ruTimezoneTranslations;
        }
        if ( translations == null ) return timezone;
        final String translation = ruTimezoneTranslations.get(timezone);
        return (translation == null) ? timezone : translation;
    }
    
    /**
     * List form of the single-ID lookup, with the same rules. When lang is not "ru", the caller's
     * own list instance is returned. Otherwise a new LinkedList is built in the same order,
     * holding the Russian name where one exists and the original ID elsewhere. For example,
     * ["Europe/Moscow", "UTC"] gives ["Европа/Москва", "UTC"].
     */
    public static List<String> getTimezoneTranslation( List<String> timezones, String lang ){
        if ( timezones == null ) return null;
        Map<String,String> translations = null;
        if ( lang.equals("ru") ){
            translations = ruTimezoneTranslations;
        }
        if ( translations == null ) return timezones;
        final List<String> result = new LinkedList<String>();
        for (String timezone : timezones) {
            final String translation = ruTimezoneTranslations.get(timezone);
            result.add( (translation == null) ? timezone : translation );
        }
        return result;
    }

    /**
     * True only when at least one argument is given and every argument has non-whitespace content.
     * A call with no arguments returns false rather than true.
     */
    public static boolean isNotBlank(final String... strings) {
        if (strings.length == 0) {
            return false;
        }
        for (final String string : strings) {
            // trim() strips all leading and trailing chars up to and including U+0020, so "  " and
            // "\t" both count as blank here.
            if (string == null || string.trim().isEmpty()) {
                return false;
            }
        }

        return true;
    }

    /**
     * An empty string selects defaultPort. Otherwise the text is parsed, and a non-numeric string
     * throws NumberFormatException. Either value is then clamped into 0..65535, so "70000" gives
     * 65535, "-1" gives 0, and a defaultPort of 99999 would also become 65535.
     */
    public static int parsePort(String port, int defaultPort) {
        return Math.max(0, Math.min(port.length() > 0 ? Integer.parseInt(port) : defaultPort, 65535));
    }

    /**
     * Orders strings in three stages. First it compares the text left after deleting all digits.
     * If that ties, it compares the digits pulled out of the string and joined, as a number. If
     * that also ties, it falls back to plain String order. For example, "cam9" sorts before
     * "cam10" because the letters tie and 9 < 10. Digits are joined wherever they appear, so
     * "a1b2" is compared as letters "ab" and number 12.
     */
    public static class DigitalComparator implements Comparator<String> {

        @Override
        public int compare(String s1, String s2) {
            // A null string is treated as having no letters, so it ties here with any all-digit
            // string and with "".
            String charOfS1 = (s1 != null) ? s1.replaceAll("[0-9]", "") : "";
            String charOfS2 = (s2 != null) ? s2.replaceAll("[0-9]", "") : "";
            int result = charOfS1.compareTo(charOfS2);
            if (0 != result) return result;
            charOfS1 = (s1 != null) ? s1.replaceAll("[^0-9]", "") : "0";
            charOfS2 = (s2 != null) ? s2.replaceAll("[^0-9]", "") : "0";
            // An empty digit string, or one too long for a long, counts as 0. This keeps the
            // parseLong calls below from throwing.
            if (charOfS1.length() == 0 || !StringUtils.isLongValue(charOfS1)) charOfS1 = "0";
            if (charOfS2.length() == 0 || !StringUtils.isLongValue(charOfS2)) charOfS2 = "0";
            if (Long.parseLong(charOfS1) > Long.parseLong(charOfS2)) return 1;
            if (Long.parseLong(charOfS1) < Long.parseLong(charOfS2)) return -1;
            // Reached only when letters and numbers both tie. For example, "a01" and "a1" both
            // reduce to "a" and 1, so String order decides them. If either side is null, they are
            // reported equal.
            if (null != s1 && null != s2) {
                return s1.compareTo(s2);
            } else {
                return 0;
            }
        }
    }

    /**
     * Natural-order comparator over the toString() of each element, so null elements throw. Runs
     * of digits are compared by numeric magnitude, and text is compared char by char. For example,
     * "x9" sorts before "x12". Spaces and '0' characters are skipped before each character
     * comparison. Because it implements the raw Comparator type, any object may be passed.
     */
    public static class NaturalOrderComparator implements Comparator
    {
        /**
         * Both arguments start at the first digit of a run. The shorter digit run decides first.
         * Only if the runs are the same length does the first differing digit, remembered in bias,
         * decide. For example, with "12" and "9", 1 < 9 sets bias to -1. Then '2' is still a digit
         * while b has run out, so +1 is returned and 12 ranks above 9.
         */
        int compareRight(String a, String b)
        {
            int bias = 0;
            int ia = 0;
            int ib = 0;

            // The longest run of digits wins.  That aside, the greatest
            // value wins, but we can't know that it will until we've scanned
            // both numbers to know that they have the same magnitude, so we
            // remember it in BIAS.
            for (;; ia++, ib++) {
                char ca = charAt(a, ia);
                char cb = charAt(b, ib);

                if (!Character.isDigit(ca)
                        && !Character.isDigit(cb)) {
                    // Both runs ended at the same length, so the earliest differing digit decides.
                    // If there was none, the result is 0 and compare keeps scanning the runs char
                    // by char.
                    return bias;
                } else if (!Character.isDigit(ca)) {
                    return -1;
                } else if (!Character.isDigit(cb)) {
                    return +1;
                } else if (ca == 0 && cb == 0) {
                    return bias;
                } else if (bias == 0) {
                    if (ca < cb) {
                        bias = -1;
                    } else if (ca > cb) {
                        bias = +1;
                    }
                }
            }
        }

        /**
         * Walks both strings in step. Each round skips spaces and zeros, hands matching digit runs
         * to compareRight, and otherwise compares one char pair. charAt's 0 sentinel marks the end
         * of each string.
         */
        public int compare(Object oa, Object ob) {
            String a = oa.toString();
            String b = ob.toString();

            int ia = 0, ib = 0;
            int nza = 0, nzb = 0;
            char ca, cb;
            int result;

            while (true) {
                // only count the number of zeroes leading the last number compared
                nza = nzb = 0;

                ca = charAt(a, ia);
                cb = charAt(b, ib);

                // skip over leading spaces or zeros
                while (Character.isSpaceChar(ca) || ca == '0') {
                    if (ca == '0') {
                        nza++;
                    } else {
                        // only count consecutive zeroes
                        nza = 0;
                    }

                    ca = charAt(a, ++ia);
                }

                while (Character.isSpaceChar(cb) || cb == '0') {
                    if (cb == '0') {
                        nzb++;
                    } else {
                        // only count consecutive zeroes
                        nzb = 0;
                    }

                    cb = charAt(b, ++ib);
                }

                // process run of digits
                if (Character.isDigit(ca) && Character.isDigit(cb)) {
                    // Substrings start at the current digits, so compareRight sees the runs from
                    // their first significant digit. A nonzero result ends the comparison. A zero
                    // result falls through, and the equal digits are then stepped over by the char
                    // comparison below.
                    if ((result = compareRight(a.substring(ia), b.substring(ib))) != 0) {
                        return result;
                    }
                }

                // Both strings are exhausted. The zero counts from the last round decide. For
                // example, "a00" against "a0" skips 2 and 1 zeros, giving 2 - 1 = 1.
                if (ca == 0 && cb == 0) {
                    // The strings compare the same; the difference in leading zeroes breaks the tie.
                    return nza - nzb;
                }

                // The sentinel 0 is below every real char, so a string that ends first sorts
                // before any longer one. For example, "ab" sorts before "abc".
                if (ca < cb) {
                    return -1;
                } else if (ca > cb) {
                    return +1;
                }

                ++ia;
                ++ib;
            }
        }

        /**
         * Returns the char 0 past the end instead of throwing. The loops above rely on this as a
         * terminator, because it is neither a digit nor a space and it is smaller than any other
         * char.
         */
        static char charAt(String s, int i) {
            if (i >= s.length()) {
                return 0;
            } else {
                return s.charAt(i);
            }
        }
    }
    
}
