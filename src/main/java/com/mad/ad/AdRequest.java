/*
 * Collects optional ad-targeting data about the user and device and turns it into request
 * parameters. Callers fill a Builder through chained setters, then Builder.getRequest calls
 * SdkUtils.prepare and copies every builder field into a new AdRequest. buildQuery starts from
 * BaseRequest.buildBaseQuery and appends one key/value pair per field in a fixed order. Along the
 * way it joins sets with commas, writes the location as "lat,lon" and the birthday as yyyyMMdd,
 * and maps each enum to a short code through its private getValue. The nested enums define the
 * allowed values for gender, income, ethnicity, marital status, education and gender interest.
 */
package com.mad.ad;

import android.content.Context;
import android.location.Location;
import android.os.Build;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import unnamed.SdkUtils;

/**
 * AdRequest这个类用来请求广告.在调用{@link AdStaticView#showBanners(AdRequest request)}来显示广告之前设置一些参数.比如广告的性别,收入和地址等来精确的广告投放.
 */
public final class AdRequest implements Serializable {
    public static final String VERSION = "5149";
    /**
     * Parameter names written into the query; each key pairs with one field below, and the query
     * carries these exact spellings.
     */
    private static final String primaryCategoryKey = "Category_primary";
    private static final String secondaryCategoryKey = "Category_secondary";
    private static final String keywordsKey = "keywords";
    private static final String ageKey = "age";
    private static final String birthDayKey = "dob";
    private static final String genderKey = "gen";
    private static final String incomeKey = "income";
    private static final String ethnicityKey = "ethnicity";
    private static final String educationKey = "education";
    private static final String genderSoughtKey = "gendersought";
    private static final String maritalStatusKey = "maritalstatus";
    private static final String queryStringsKey = "qs";
    private static final String cityKey = "city";
    private static final String gpsKey = "gps";
    private static final String regionKey = "region";
    private static final String zipKey = "zip";
    private static final String javascriptEnabledKey = "javascriptenabled";
    private static final String deviceModelKey = "devicemodel";
    private static final String deviceMakeKey = "devicemake";
    private static final String areaCodeKey = "areacode";
    /**
     * Targeting values, all null until Builder.getRequest or the package-level setters assign
     * them; the enum fields are only sent when non-null.
     */
    private String primaryCategory;
    private String secondaryCategory;
    private Set<String> keywords;
    private Date birthDay;
    private String city;
    private Gender gender;
    private Location location;
    private String region;
    private String zip;
    private String areaCode;
    private Income income;
    private Ethnicity ethnicity;
    private Integer age;
    private Education education;
    private MaritalStatus maritalStatus;
    private Set<String> queryStrings;
    private Boolean javascriptEnabled;
    private GenderInterest genderInterest;
    /**
     * Starts true and changes only through enableLocation and disableLocation; the Builder does
     * not copy it, so every built request begins enabled.
     */
    private boolean locationEnabled = true;

    /**
     * The class is final, so outside this package new instances come only from Builder.getRequest.
     */
    protected AdRequest() {
    }

    /**
     * Builds the full request string. The base query from BaseRequest comes first, then the
     * targeting parameters are appended to the same builder in a fixed order. Device make and
     * model are added on every call, whatever the caller set. dimension, ids, dbm, baseUrl and the
     * debug and dry-run flags are passed straight to BaseRequest and not used here.
     */
    protected final String buildQuery(final Context context, final Dimension dimension, final String partnerId, final String spaceId, final int dbm, final String baseUrl, final boolean debug, boolean dryRun) {
        String baseQuery = BaseRequest.buildBaseQuery(context, dimension, partnerId, spaceId, dbm, baseUrl, debug, dryRun);
        final StringBuilder stringBuilder = new StringBuilder(baseQuery);
        String gpsString = null;
        // With latitude 1.5 and longitude 2.25 this yields "1.5,2.25"; with no location gpsString
        // stays null.
        if (location != null) {
            gpsString = location.getLatitude() + "," + location.getLongitude();
        }

        // Plain values are passed as they are, null included; enum-backed values follow further
        // down behind null checks.
        BaseRequest.appendParameter(stringBuilder, ageKey, age);
        BaseRequest.appendParameter(stringBuilder, areaCodeKey, areaCode);
        BaseRequest.appendParameter(stringBuilder, cityKey, city);
        BaseRequest.appendParameter(stringBuilder, gpsKey, gpsString);
        BaseRequest.appendParameter(stringBuilder, javascriptEnabledKey, javascriptEnabled);
        BaseRequest.appendParameter(stringBuilder, primaryCategoryKey, primaryCategory);
        BaseRequest.appendParameter(stringBuilder, secondaryCategoryKey, secondaryCategory);
        BaseRequest.appendParameter(stringBuilder, zipKey, zip);
        BaseRequest.appendParameter(stringBuilder, deviceMakeKey, SdkUtils.getDeviceMake());
        BaseRequest.appendParameter(stringBuilder, deviceModelKey, Build.MODEL);
        BaseRequest.appendParameter(stringBuilder, regionKey, region);
        // Joins the set with commas and no trailing separator, so {"a","b"} becomes "a,b" and an
        // empty set gives an empty value. The order follows the set's iterator, which for the
        // HashSet the Builder creates is not defined.
        if (keywords != null) {
            final StringBuilder keywordsBuilder = new StringBuilder();
            final Iterator<String> iterator = keywords.iterator();
            while (iterator.hasNext()) {
                keywordsBuilder.append(iterator.next());
                if (iterator.hasNext()) {
                    keywordsBuilder.append(",");
                }
            }
            BaseRequest.appendParameter(stringBuilder, keywordsKey, keywordsBuilder);
        }
        // Joined exactly like keywords, under the "qs" key.
        if (queryStrings != null) {
            final StringBuilder queryStringsBuilder = new StringBuilder();
            final Iterator<String> iterator = queryStrings.iterator();
            while (iterator.hasNext()) {
                queryStringsBuilder.append(iterator.next());
                if (iterator.hasNext()) {
                    queryStringsBuilder.append(",");
                }
            }
            BaseRequest.appendParameter(stringBuilder, queryStringsKey, queryStringsBuilder);
        }
        // Each enum is checked for null because calling getValue on a null field would throw a
        // NullPointerException.
        if (education != null) {
            BaseRequest.appendParameter(stringBuilder, educationKey, education.getValue());
        }
        if (ethnicity != null) {
            BaseRequest.appendParameter(stringBuilder, ethnicityKey, ethnicity.getValue());
        }
        if (maritalStatus != null) {
            BaseRequest.appendParameter(stringBuilder, maritalStatusKey, maritalStatus.getValue());
        }
        if (gender != null) {
            BaseRequest.appendParameter(stringBuilder, genderKey, gender.getValue());
        }
        if (genderInterest != null) {
            BaseRequest.appendParameter(stringBuilder, genderSoughtKey, genderInterest.getValue());
        }
        if (income != null) {
            BaseRequest.appendParameter(stringBuilder, incomeKey, income.getValue());
        }
        if (birthDay != null) {
            // Formats the date as eight digits, year then month then day, zero-padded, in the
            // device's default time zone. A new SimpleDateFormat is created per call.
            BaseRequest.appendParameter(stringBuilder, birthDayKey, new SimpleDateFormat("yyyyMMdd").format(birthDay));
        }

        return stringBuilder.toString();
    }

    /**
     * Runs the same parameter steps as buildQuery, but starts from a caller-supplied base string
     * and returns the StringBuilder instead of a String.
     */
    private StringBuilder appendParams(String baseQuery) {
        final StringBuilder stringBuilder = new StringBuilder(baseQuery);
        String gpsString = null;
        if (location != null) {
            gpsString = location.getLatitude() + "," + location.getLongitude();
        }

        BaseRequest.appendParameter(stringBuilder, ageKey, age);
        BaseRequest.appendParameter(stringBuilder, areaCodeKey, areaCode);
        BaseRequest.appendParameter(stringBuilder, cityKey, city);
        BaseRequest.appendParameter(stringBuilder, gpsKey, gpsString);
        BaseRequest.appendParameter(stringBuilder, javascriptEnabledKey, javascriptEnabled);
        BaseRequest.appendParameter(stringBuilder, primaryCategoryKey, primaryCategory);
        BaseRequest.appendParameter(stringBuilder, secondaryCategoryKey, secondaryCategory);
        BaseRequest.appendParameter(stringBuilder, zipKey, zip);
        BaseRequest.appendParameter(stringBuilder, deviceMakeKey, SdkUtils.getDeviceMake());
        BaseRequest.appendParameter(stringBuilder, deviceModelKey, Build.MODEL);
        BaseRequest.appendParameter(stringBuilder, regionKey, region);
        if (keywords != null) {
            final StringBuilder keywordsBuilder = new StringBuilder();
            final Iterator<String> iterator = keywords.iterator();
            while (iterator.hasNext()) {
                keywordsBuilder.append(iterator.next());
                if (iterator.hasNext()) {
                    keywordsBuilder.append(",");
                }
            }
            BaseRequest.appendParameter(stringBuilder, keywordsKey, keywordsBuilder);
        }
        if (queryStrings != null) {
            final StringBuilder queryStringsBuilder = new StringBuilder();
            final Iterator<String> iterator = queryStrings.iterator();
            while (iterator.hasNext()) {
                queryStringsBuilder.append(iterator.next());
                if (iterator.hasNext()) {
                    queryStringsBuilder.append(",");
                }
            }
            BaseRequest.appendParameter(stringBuilder, queryStringsKey, queryStringsBuilder);
        }
        if (education != null) {
            BaseRequest.appendParameter(stringBuilder, educationKey, education.getValue());
        }
        if (ethnicity != null) {
            BaseRequest.appendParameter(stringBuilder, ethnicityKey, ethnicity.getValue());
        }
        if (maritalStatus != null) {
            BaseRequest.appendParameter(stringBuilder, maritalStatusKey, maritalStatus.getValue());
        }
        if (gender != null) {
            BaseRequest.appendParameter(stringBuilder, genderKey, gender.getValue());
        }
        if (genderInterest != null) {
            BaseRequest.appendParameter(stringBuilder, genderSoughtKey, genderInterest.getValue());
        }
        if (income != null) {
            BaseRequest.appendParameter(stringBuilder, incomeKey, income.getValue());
        }
        if (birthDay != null) {
            BaseRequest.appendParameter(stringBuilder, birthDayKey, new SimpleDateFormat("yyyyMMdd").format(birthDay));
        }
        return stringBuilder;
    }

    /**
     * A null argument is ignored, so an already set location is kept rather than cleared.
     */
    protected final void setLocation(final Location location) {
        if (location != null) {
            this.location = location;
        }
    }

    final Location getLocation() {
        return location;
    }

    /**
     * Reports the flag toggled by disableLocation and enableLocation.
     */
    public final boolean isLocationEnabled() {
        return locationEnabled;
    }

    public final void disableLocation() {
        locationEnabled = false;
    }

    public final void enableLocation() {
        locationEnabled = true;
    }

    final Gender getGender() {
        return gender;
    }

    /**
     * These package-level setters overwrite single fields after the request has been built; unlike
     * the Builder they are not chained.
     */
    final void setGender(final Gender gender) {
        this.gender = gender;
    }

    final Set<String> getKeywords() {
        return keywords;
    }

    final void setKeywords(final Set<String> keywords) {
        this.keywords = keywords;
    }

    final Date getBirthDay() {
        return birthDay;
    }

    final void setBirthDay(final Date birthday) {
        this.birthDay = birthday;
    }

    final Integer getAge() {
        return age;
    }

    final void setAge(final Integer age) {
        this.age = age;
    }

    /**
     * Gender codes: MALE to "m", FEMALE to "f", UNKNOWN to "u".
     */
    public enum Gender {
        MALE,
        FEMALE,
        UNKNOWN;
        private static final String maleKey = "m";
        private static final String femaleKey = "f";
        private static final String unknownKey = "u";

        /**
         * Starts from the unknown code, so UNKNOWN falls through to the default branch and returns
         * "u".
         */
        private String getValue() {
            String valuePair = unknownKey;
            switch (this) {
                case MALE:
                    valuePair = maleKey;
                    break;
                case FEMALE:
                    valuePair = femaleKey;
                    break;

                default:
                    break;
            }
            return valuePair;
        }
    }

    /**
     * Income bands; each maps to one fixed code.
     */
    public enum Income {
        LESS_THAN_15,
        FROM_15_TO_25,
        FROM_25_TO_40,
        FROM_40_TO_60,
        FROM_60_TO_75,
        FROM_75_TO_100,
        MORE_THAN_100;
        private static final String lt15Key = "lt15";
        private static final String from15To24Key = "15to24";
        private static final String from25To39Key = "25to39";
        private static final String from40To59Key = "40to59";
        private static final String from60To75Key = "60to75";
        private static final String from75To100Key = "75to100";
        private static final String moreThan100Key = "mt100";

        /**
         * LESS_THAN_15 has no case of its own and keeps the initial "lt15". MORE_THAN_100 sets
         * "mt100" and then reaches the default branch, which leaves it unchanged. Every other band
         * has its own case.
         */
        private String getValue() {
            String valuePair = lt15Key;
            switch (this) {
                case FROM_15_TO_25:
                    valuePair = from15To24Key;
                    break;
                case FROM_25_TO_40:
                    valuePair = from25To39Key;
                    break;
                case FROM_40_TO_60:
                    valuePair = from40To59Key;
                    break;
                case FROM_60_TO_75:
                    valuePair = from60To75Key;
                    break;
                case FROM_75_TO_100:
                    valuePair = from75To100Key;
                    break;
                case MORE_THAN_100:
                    valuePair = moreThan100Key;

                default:
                    break;
            }
            return valuePair;
        }
    }

    /**
     * Which gender the user seeks: "m", "f" or "b".
     */
    public enum GenderInterest {
        MALE,
        FEMALE,
        BOTH;
        private static final String maleKey = "m";
        private static final String femaleKey = "f";
        private static final String bothKey = "b";

        /**
         * BOTH keeps the initial "b"; FEMALE assigns "f", which the default branch leaves
         * unchanged.
         */
        private String getValue() {
            String valuePair = bothKey;
            switch (this) {
                case MALE:
                    valuePair = maleKey;
                    break;
                case FEMALE:
                    valuePair = femaleKey;

                default:
                    break;
            }
            return valuePair;
        }
    }

    /**
     * Ethnicity codes; each constant maps to its own lower-case code.
     */
    public enum Ethnicity {
        WHITE,
        MIDDLE_EASTERN,
        BLACK, LATINO,
        SOUTH_ASIAN,
        ORIENTAL,
        OTHER;
        private static final String whiteKey = "white";
        private static final String middleEasternKey = "middleeastern";
        private static final String blackKey = "black";
        private static final String latinoKey = "latino";
        private static final String southAsianKey = "southasian";
        private static final String orientalKey = "oriental";
        private static final String otherKey = "other";

        /**
         * WHITE has no case and keeps the initial "white"; every other constant overwrites it.
         */
        private String getValue() {
            String valuePair = whiteKey;
            switch (this) {
                case MIDDLE_EASTERN:
                    valuePair = middleEasternKey;
                    break;
                case BLACK:
                    valuePair = blackKey;
                    break;
                case LATINO:
                    valuePair = latinoKey;
                    break;
                case SOUTH_ASIAN:
                    valuePair = southAsianKey;
                    break;
                case ORIENTAL:
                    valuePair = orientalKey;
                    break;
                case OTHER:
                    valuePair = otherKey;
                    break;

                default:
                    break;
            }
            return valuePair;
        }
    }

    /**
     * Marital status codes: "s", "m" or "d".
     */
    public enum MaritalStatus {
        SINGLE,
        MARRIED,
        DIVORCED;
        private static final String singleKey = "s";
        private static final String marriedKey = "m";
        private static final String divorcedKey = "d";

        /**
         * SINGLE keeps the initial "s"; DIVORCED assigns "d", which the default branch leaves
         * unchanged.
         */
        private String getValue() {
            String valuePair = singleKey;
            switch (this) {
                case MARRIED:
                    valuePair = marriedKey;
                    break;
                case DIVORCED:
                    valuePair = divorcedKey;

                default:
                    break;
            }
            return valuePair;
        }
    }

    /**
     * Education levels; SECONDARY_UNFINISHED is sent as "ltsecondary".
     */
    public enum Education {
        SECONDARY_UNFINISHED,
        SECONDARY,
        UNIVERSITY,
        ADVANCED;
        private static final String ltSecondaryKey = "ltsecondary";
        private static final String secondaryKey = "secondary";
        private static final String universityKey = "university";
        private static final String advancedKey = "advanced";

        /**
         * SECONDARY_UNFINISHED keeps the initial "ltsecondary"; ADVANCED assigns "advanced", which
         * the default branch leaves unchanged.
         */
        private String getValue() {
            String valuePair = ltSecondaryKey;
            switch (this) {
                case SECONDARY:
                    valuePair = secondaryKey;
                    break;
                case UNIVERSITY:
                    valuePair = universityKey;
                    break;
                case ADVANCED:
                    valuePair = advancedKey;

                default:
                    break;
            }
            return valuePair;
        }
    }


    /**
     * AdRequest.Builder
     * <p/>
     * AdRequest这个builder类用来生成广告请求的实例
     */
    public static class Builder {
        /**
         * Mirror the request fields one to one; getRequest copies them across. There is no
         * location-enabled flag here.
         */
        private String primaryCategory;
        private String secondaryCategory;
        private Set<String> keywords;
        private Date birthDay;
        private String city;
        private Gender gender;
        private Location location;
        private String region;
        private String zip;
        private String areaCode;
        private Integer age;
        private Income income;
        private Ethnicity ethnicity;
        private Education education;
        private MaritalStatus maritalStatus;


        private Set<String> queryStrings;
        private Boolean javascriptEnabled;
        private GenderInterest genderInterest;

        /**
         * Every setter stores its argument as given, null included, and returns this so calls can
         * be chained.
         */
        public Builder setPrimaryCategory(final String primaryCategory) {
            this.primaryCategory = primaryCategory;
            return this;
        }

        public Builder setSecodaryCategory(final String secondaryCategory) {
            this.secondaryCategory = secondaryCategory;
            return this;
        }

        /**
         * Stores the caller's set by reference, replacing any keywords added before.
         */
        public Builder setKeywords(final Set<String> keywords) {
            this.keywords = keywords;
            return this;
        }

        /**
         * Creates a HashSet on first use, so repeated keywords are kept once. If setKeywords
         * supplied an unmodifiable set, add throws UnsupportedOperationException.
         */
        public Builder addKeyword(final String keyword) {
            if (keywords == null) {
                keywords = new HashSet<String>();
            }
            keywords.add(keyword);
            return this;
        }

        public Builder setBirthDay(final Date birthDay) {
            this.birthDay = birthDay;
            return this;
        }

        public Builder setGender(final Gender gender) {
            this.gender = gender;
            return this;
        }

        public Builder setIncome(final Income income) {
            this.income = income;
            return this;
        }

        public Builder setEducation(final Education education) {
            this.education = education;
            return this;
        }

        @Deprecated
        public Builder setQueryStrings(final Set<String> queryStrings) {
            this.queryStrings = queryStrings;
            return this;
        }

        /**
         * Same lazy HashSet handling as addKeyword, for the "qs" parameter.
         */
        @Deprecated
        public Builder addQueryString(final String queryString) {
            if (queryStrings == null) {
                queryStrings = new HashSet<String>();
            }
            queryStrings.add(queryString);
            return this;
        }

        /**
         * Unlike AdRequest.setLocation, a null here is stored and clears an earlier location.
         */
        public Builder setGps(final Location gps) {
            this.location = gps;
            return this;
        }

        public Builder setRegion(final String region) {
            this.region = region;
            return this;
        }

        public Builder setCity(final String city) {
            this.city = city;
            return this;
        }

        public Builder setZip(final String zip) {
            this.zip = zip;
            return this;
        }

        public Builder setAreaCode(final String areaCode) {
            this.areaCode = areaCode;
            return this;
        }

        public Builder setJavascriptEnabled(final Boolean javascriptEnabled) {
            this.javascriptEnabled = javascriptEnabled;
            return this;
        }

        public Builder setMaritalStatus(final MaritalStatus maritalStatus) {
            this.maritalStatus = maritalStatus;
            return this;
        }

        public Builder setGenderInterest(final GenderInterest genderInterest) {
            this.genderInterest = genderInterest;
            return this;
        }

        public Builder setAge(final Integer age) {
            this.age = age;
            return this;
        }

        public Builder setEthnicity(final Ethnicity ethnicity) {
            this.ethnicity = ethnicity;
            return this;
        }

        /**
         * Calls SdkUtils.prepare before creating the request, then copies each field. The keyword
         * and query-string sets are assigned by reference, so adding to this builder after
         * getRequest also changes the returned request. Each call returns a new AdRequest.
         */
        public AdRequest getRequest() {
            SdkUtils.prepare();
            final AdRequest request = new AdRequest();
            request.age = age;
            request.areaCode = areaCode;
            request.birthDay = birthDay;
            request.city = city;
            request.education = education;
            request.ethnicity = ethnicity;
            request.gender = gender;
            request.genderInterest = genderInterest;
            request.location = location;
            request.income = income;
            request.javascriptEnabled = javascriptEnabled;
            request.keywords = keywords;
            request.maritalStatus = maritalStatus;
            request.primaryCategory = primaryCategory;
            request.queryStrings = queryStrings;
            request.region = region;
            request.secondaryCategory = secondaryCategory;
            request.zip = zip;
            return request;
        }
    }


}
