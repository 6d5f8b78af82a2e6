// Stand-in of the platform: a reference to an org, with the org function it is used for.
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {
    private final String orgFunc;

    public OrgProp(String name, String baseEntityId, String orgFunc, String displayName) {
        super(name, "org", baseEntityId, displayName);
        this.orgFunc = orgFunc;
    }

    public String getOrgFunc() {
        return orgFunc;
    }
}
