/*
 * The score and level fields of an evaluation object, by abbreviation: each code is the name of
 * the field that holds that score or level (for example FSOP, the final score, is "fsop").
 */
package kd.opmc.epa.common.enums.activitymanage;

public enum AssessScoreAbbrEnum {
    ATCL("atcl"),
    ATCS("atcs"),
    CFLOP("cflop"),
    CFSOP("cfsop"),
    CSOP("csop"),
    CSOZ("csoz"),
    FLOP("flop"),
    FSOP("fsop"),
    IECS("iecs"),
    IES("ies"),
    LEVELOAT("leveloat"),
    LOAC("loac"),
    LOP("lop"),
    MCFSOAC("mcfsoac"),
    MLOAC("mloac"),
    MPLOP("mplop"),
    MPSOP("mpsop"),
    MSOAC("msoac"),
    SATCL("satcl"),
    SATCS("satcs"),
    SOAC("soac"),
    SOAT("soat"),
    SOE("soe"),
    SOI("soi"),
    SON("son"),
    SONT("sont"),
    SOP("sop"),
    SOZ("soz");

    private final String code;

    AssessScoreAbbrEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
