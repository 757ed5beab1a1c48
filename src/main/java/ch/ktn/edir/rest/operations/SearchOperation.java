/*
 * Runs a directory search for a REST request and fills the response with one instance per found
 * entry. The method picks a plain or paged connection, then builds the filter from one of three
 * inputs: a single DN, a caller filter that must stay one component, or an attribute and value. It
 * then sets base, scope, size limit, paging control and the attributes to read from the object
 * configuration. Results are read from a cursor, and each entry becomes its DN plus a map of
 * attribute names to string values. A paged connection is kept only while the server returns a
 * non-empty cookie, which goes back to the caller and is stored on the connection; the other paths
 * give the connection back.
 */
package ch.ktn.edir.rest.operations;

import ch.ktn.edir.rest.Messages;
import ch.ktn.edir.rest.RestRestletData;
import ch.ktn.edir.rest.config.AttributeConfig;
import ch.ktn.edir.rest.config.Config;
import ch.ktn.edir.rest.config.ObjectConfig;
import ch.ktn.edir.rest.interfaces.HtmlCodes;
import ch.ktn.edir.rest.interfaces.Instance;
import ch.ktn.edir.rest.interfaces.InstanceList;
import ch.ktn.edir.rest.interfaces.RestRequest;
import ch.ktn.edir.rest.interfaces.RestResponse;
import ch.ktn.edir.rest.ldap.LdapHelper;
import ch.ktn.edir.rest.ldap.ManagedLdapConn;

import java.util.ArrayList;

import org.apache.commons.codec.binary.Base64;
import org.apache.directory.api.ldap.codec.controls.search.pagedSearch.PagedResultsDecorator;
import org.apache.directory.api.ldap.codec.controls.search.pagedSearch.PagedResultsFactory;
import org.apache.directory.api.ldap.model.cursor.CursorException;
import org.apache.directory.api.ldap.model.cursor.SearchCursor;
import org.apache.directory.api.ldap.model.entry.Attribute;
import org.apache.directory.api.ldap.model.entry.Entry;
import org.apache.directory.api.ldap.model.entry.Value;
import org.apache.directory.api.ldap.model.exception.LdapException;
import org.apache.directory.api.ldap.model.message.Response;
import org.apache.directory.api.ldap.model.message.ResultCodeEnum;
import org.apache.directory.api.ldap.model.message.SearchRequest;
import org.apache.directory.api.ldap.model.message.SearchResultDone;
import org.apache.directory.api.ldap.model.message.SearchResultEntry;
import org.apache.directory.api.ldap.model.message.SearchScope;
import org.apache.directory.api.ldap.model.message.controls.PagedResults;
import org.apache.directory.api.ldap.model.name.Dn;
import org.apache.directory.ldap.client.api.LdapConnection;

/**
 * This class is used to do search operations
 * 
 */
public class SearchOperation extends Operations {

    /**
     * Takes a search request and does a search in the ldap
     * @param oRestRestletData The data of the restlet
     * @param rr The rest response object
     * @param re The rest request object
     * @param sUsername The username of the user logged in
     * @return The modified rest response
     */
    public static RestResponse searchRequest(RestRestletData oRestRestletData, RestResponse rr, RestRequest re, String sUsername) {
        // The list is created up front so that the result loop and the size check near the end
        // always have a list to work on; the early-return branches set it to null again.
        rr.alInstances = new InstanceList<Instance>();

        // Declared outside the try so each catch block can pass both to release, which skips
        // whichever is still null.
        ManagedLdapConn mlc = null;
        SearchCursor cursor = null;
        try {
            LdapConnection lc = null;
            PagedResults pagedSearchControl = null;
            boolean bPaged = false;

            // A non-empty cookie means the caller is continuing a paged search, so the connection
            // is looked up by that cookie. A fresh paged search and a plain search both open a
            // connection from the configuration and the username.
            if (re.oSearch.PagedCookie != null && re.oSearch.PagedCookie.length() > 0) {
                mlc = oRestRestletData.getAppBundle().getLdap().getPagedConnection(re.oSearch.PagedCookie);
                lc = mlc.getConnection();
                bPaged = true;
            }
            else {
                if (re.oSearch.PagedSearch) {
                    mlc = oRestRestletData.getAppBundle().getLdap().getPagedConnection(oRestRestletData.getAppBundle().getConf(), sUsername);
                    lc = mlc.getConnection();
                    bPaged = true;
                }
                else {
                    mlc = oRestRestletData.getAppBundle().getLdap().getConnection(oRestRestletData.getAppBundle().getConf(), sUsername);
                    lc = mlc.getConnection();
                }
            }

            // If no object configuration matches, none of the branches below run and the method
            // only gives the connection back at the end.
            ObjectConfig oObjectConfig = Helpers.getObjectConfigForService(oRestRestletData.getAppBundle().getConf(), re);

            if (oObjectConfig != null) {
                if (oObjectConfig.isbRead()) {
                    String sFilter = ""; //$NON-NLS-1$
                    // A given DN wins over any filter or attribute input. The filter is then just
                    // the object's configured filter, so "objectClass=person" becomes
                    // "(objectClass=person)", and the scope is set to the entry itself further
                    // down.
                    if (re.oSearch.dn != null && re.oSearch.dn.length() > 0) {
                        // isInSubtree also answers false for a DN that cannot be parsed, so such
                        // input ends here with 403.
                        if (isInSubtree(re.oSearch.dn, oObjectConfig.getsBaseDN()))
                            sFilter = "(" + oObjectConfig.getsFilter() + ")";  //$NON-NLS-1$ //$NON-NLS-2$ 
                        else {
                            Helpers.setHtmlStatus(oRestRestletData, rr.oRestStatus, HtmlCodes.CLIENT_403_FORBIDDEN, Messages.getString("RestRestlet.SearchDnNotInBaseDN")); //$NON-NLS-1$ 
                            rr.alInstances = null;
                            // Each early return gives the connection back itself, because the
                            // hand-back at the end of the try is never reached.
                            mlc.setUnused();
                            return rr;
                        }
                    }
                    else {
                        // check if a filter is searched and configured
                        if (re.oSearch.SearchFilter != null && re.oSearch.SearchFilter.length() > 0 && oObjectConfig.isbAllowSearchFilter()) {
                            String sInputSearchFilter = re.oSearch.SearchFilter;
                            // Only a leading parenthesis is tested, and then both the first and
                            // the last character are cut, so "(sn=Smith)" becomes "sn=Smith".
                            if (sInputSearchFilter.startsWith("(")) //$NON-NLS-1$
                                sInputSearchFilter = sInputSearchFilter.substring(1, sInputSearchFilter.length() - 1);
                            // The stripped part must be one component, so input like "sn=a)(uid=b"
                            // is refused instead of being joined to the object filter as a second
                            // term.
                            if (!isSingleFilterComponent(sInputSearchFilter)) {
                                Helpers.setHtmlStatus(oRestRestletData, rr.oRestStatus, HtmlCodes.CLIENT_420_METHOD_FAILURE, Messages.getString("RestRestlet.NotSearchable")); //$NON-NLS-1$ 
                                rr.alInstances = null;
                                mlc.setUnused();
                                return rr;
                            }
                            // With object filter "objectClass=person" and input "sn=Smith" the
                            // result is "(&(objectClass=person)(sn=Smith))", so the object filter
                            // always restricts the caller's term.
                            sFilter = "(&(" + oObjectConfig.getsFilter() + ")(" + sInputSearchFilter + "))";   //$NON-NLS-1$ //$NON-NLS-2$ 
                        }
                        else {
                            // if the search filter is not in the config or is not allowed to search, search with attribute
                            if (isAttrSearchable(oObjectConfig, re.oSearch.SearchAttribute) || oObjectConfig.isbLooseRights()) {
                                if (LdapHelper.isValidAttributeName(re.oSearch.SearchAttribute) || oObjectConfig.isbLooseRights()) {
                                    // With object filter "objectClass=person", attribute "cn" and
                                    // a value, the filter becomes "(&(objectClass=person)(cn="
                                    // plus the escaped value plus "))".
                                    sFilter = "(&(" + oObjectConfig.getsFilter() + ")(" + re.oSearch.SearchAttribute + "=" + LdapHelper.escapeLdapFilterValue(re.oSearch.SearchValue) + "))";  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ 
                                } else {
                                    Helpers.setHtmlStatus(oRestRestletData, rr.oRestStatus, HtmlCodes.CLIENT_420_METHOD_FAILURE, Messages.getString("RestRestlet.AttributeNotValid")); //$NON-NLS-1$ 
                                    rr.alInstances = null;
                                    mlc.setUnused();
                                    return rr;
                                }
                            }
                            else {
                                Helpers.setHtmlStatus(oRestRestletData, rr.oRestStatus, HtmlCodes.CLIENT_420_METHOD_FAILURE, Messages.getString("RestRestlet.NotSearchable")); //$NON-NLS-1$ 
                                rr.alInstances = null;
                                mlc.setUnused();
                                return rr;
                            }
                        }
                    }

                    // The default request searches the subtree with a 20 second time limit and
                    // size limit 0; the lines below override base, scope and limits.
                    SearchRequest sr = createDefaultSearchRequest();
                    sr.setFilter(sFilter);

                    // If the search is on one entry, set base and scope to object
                    if (re.oSearch.dn != null && re.oSearch.dn.length() > 0) {
                        sr.setScope(SearchScope.OBJECT);
                        sr.setBase(new Dn(re.oSearch.dn));
                    }
                    else {
                        sr.setBase(new Dn(oObjectConfig.getsBaseDN()));
                    }

                    // Set the scope from the input, if the operation is allowed
                    if (oObjectConfig.isbAllowScope() && re.oSearch.Scope != null && re.oSearch.Scope.length() > 0) {
                        if (re.oSearch.Scope.equalsIgnoreCase("E")) //$NON-NLS-1$
                            sr.setScope(SearchScope.OBJECT);
                        else if (re.oSearch.Scope.equalsIgnoreCase("C")) //$NON-NLS-1$
                            sr.setScope(SearchScope.ONELEVEL);
                        else
                            // Default to "S"
                            sr.setScope(SearchScope.SUBTREE);
                    }

                    // Order matters here: the default 0 comes first, then the request's limit, and
                    // a configured global default overwrites both when enabled.
                    if (re.oSearch.SizeLimit != null)
                        sr.setSizeLimit(re.oSearch.SizeLimit);
                    
                    // Overwrite the sizelimit if configured
                    Config globConf = oRestRestletData.getAppBundle().getConf();
                    if (globConf.isbOverwriteSizeLimit()) {
                        sr.setSizeLimit(globConf.getiDefaultSizeLimit());
                    }

                    if (bPaged) {
                        // The property naming the paged results factory is set for the whole JVM
                        // before the control is built from the connection's codec service.
                        System.setProperty("apacheds.controls", PagedResultsFactory.class.getName()); //$NON-NLS-1$
                        pagedSearchControl = new PagedResultsDecorator(lc.getCodecService());
                        // ObjectPerPage sets the page size. The cookie is decoded from Base64 only
                        // when one was sent, so the first page goes out without one.
                        pagedSearchControl.setSize(re.oSearch.ObjectPerPage);
                        if (re.oSearch.PagedCookie != null) {
                            pagedSearchControl.setCookie(Base64.decodeBase64(re.oSearch.PagedCookie));
                        }
                        sr.addControl(pagedSearchControl);
                    }

                    ArrayList<String> getAttrs = new ArrayList<String>();

                    // Without loose rights the read list is filtered by the configuration. Each
                    // requested name is compared without case to the configured names and the
                    // configured spelling is kept, so "CN" becomes "cn" if configured that way;
                    // only readable ones pass.
                    if (!oObjectConfig.isbLooseRights()) {
                        if (re.oSearch.ReadAttributes != null) {
                            for (String sAttr : re.oSearch.ReadAttributes) {
                                // first check if attributes are allowed to read
                                if (oObjectConfig.getAlAttributes() != null) {
                                    for (AttributeConfig ac : oObjectConfig.getAlAttributes()) {
                                        if (ac.getsAttrname().equalsIgnoreCase(sAttr)) {
                                            if (isAttrReadable(oObjectConfig, ac.getsAttrname())) {
                                                getAttrs.add(ac.getsAttrname());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // If none of the requested names passed, every readable configured
                        // attribute is read instead.
                        if (getAttrs.size() == 0) {
                            // If no attribute was added look if there are some defined in the search config
                            if (oObjectConfig.getAlAttributes() != null) {
                                for (AttributeConfig ac : oObjectConfig.getAlAttributes()) {
                                    if (isAttrReadable(oObjectConfig, ac.getsAttrname())) {
                                        getAttrs.add(ac.getsAttrname());
                                    }
                                }
                            }
                        }
                    }
                    else {
                        // With loose rights the requested names pass unchecked and no fallback
                        // list is used, so an empty request leads to the no-content branch.
                        if (re.oSearch.ReadAttributes != null) {
                            for (String sAttr : re.oSearch.ReadAttributes) {
                                getAttrs.add(sAttr);
                            }
                        }
                    }

                    // With nothing to read, no search is sent, the cursor stays null and the
                    // result is 204.
                    if (getAttrs.isEmpty()) {
                        getAttrs = null;
                        Helpers.setHtmlStatus(oRestRestletData, rr.oRestStatus, HtmlCodes.SUCCESS_204_NO_CONTENT, Messages.getString("RestRestlet.NothingFound")); //$NON-NLS-1$ 
                    } else {
                        sr.addAttributes(getAttrs.toArray(new String[0]));

                        oRestRestletData.getAppBundle().getLogger().addLog("[" + oRestRestletData.sRequestId + "]" + " " + Messages.getString("RestRestlet.SearchRequest"), 4, sr.toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
                        cursor = lc.search(sr);
                        // Only SearchResultEntry responses become instances; other responses from
                        // the cursor are skipped.
                        while (cursor.next()) {
                            Response response = cursor.get();
                            if (response instanceof SearchResultEntry) {
                                Entry resultEntry = ((SearchResultEntry) response).getEntry();
                                // For objects marked sensible, the log gets a placeholder text
                                // instead of the entry contents; the DN is logged in both cases.
                                if (!oObjectConfig.isbSensible())
                                    oRestRestletData.getAppBundle().getLogger().addLog("[" + oRestRestletData.sRequestId + "]" + " " + Messages.getString("RestRestlet.SearchFoundEntry") + " " + resultEntry.getDn().getName(),
                                            4, resultEntry.toString());
                                else
                                    oRestRestletData.getAppBundle().getLogger().addLog("[" + oRestRestletData.sRequestId + "]" + " " + Messages.getString("RestRestlet.SearchFoundEntry") + " " + resultEntry.getDn().getName(),
                                            4, Messages.getString("RestRestlet.SensitiveData")); //$NON-NLS-1$
                                Instance lo = new Instance();
                                lo.dn = resultEntry.getDn().toString();

                                // Each attribute becomes its id mapped to all its values as
                                // strings, in the order the entry yields them.
                                for (Attribute a : resultEntry.getAttributes()) {
                                    ArrayList<String> als = new ArrayList<String>();
                                    for (Value<?> value : a)
                                        als.add(value.getString());
                                    lo.values.put(a.getId(), als);
                                }

                                rr.alInstances.add(lo);

                                Helpers.setHtmlStatus(oRestRestletData, rr.oRestStatus, HtmlCodes.SUCCESS_200_OK, "OK"); //$NON-NLS-1$
                            }
                        }

                        // After the loop, the done message carries the server's paging control. An
                        // unwilling-to-perform result code gives 409, but the entries already
                        // found stay in the response.
                        if (bPaged) {
                            SearchResultDone result = cursor.getSearchResultDone();
                            pagedSearchControl = (PagedResults) result.getControl(PagedResults.OID);
                            if (result.getLdapResult().getResultCode() == ResultCodeEnum.UNWILLING_TO_PERFORM) {
                                Helpers.setHtmlStatus(oRestRestletData, rr.oRestStatus, HtmlCodes.CLIENT_409_CONFLICT, Messages.getString("RestRestlet.LdapUnwillingToPage")); //$NON-NLS-1$ 
                            }
                            if (pagedSearchControl != null) {
                                String sCookie = Base64.encodeBase64String(pagedSearchControl.getCookie());
                                // An empty cookie marks the last page, so no cookie is returned
                                // and the connection is freed below.
                                if (sCookie != null && sCookie.length() > 0) {
                                    rr.PagedCookie = sCookie;
                                    // Storing the cookie on the connection lets the next request
                                    // carrying it reach the same connection through the cookie
                                    // lookup at the top.
                                    mlc.setCookie(sCookie);
                                }
                            }
                        }
                        cursor.close();
                    }

                    // Applies both when the search found no entries and when entries came back but
                    // none was a SearchResultEntry; a search that added instances keeps the 200
                    // set in the loop.
                    if (rr.alInstances.size() == 0) {
                        Helpers.setHtmlStatus(oRestRestletData, rr.oRestStatus, HtmlCodes.SUCCESS_204_NO_CONTENT, Messages.getString("RestRestlet.NothingFound")); //$NON-NLS-1$ 
                    }

                }
                else {
                    Helpers.setHtmlStatus(oRestRestletData, rr.oRestStatus, HtmlCodes.CLIENT_403_FORBIDDEN, Messages.getString("RestRestlet.SearchNotAllowed")); //$NON-NLS-1$ 
                }
            }

            // A paged connection stays in use only while a cookie was returned; plain connections
            // and finished paged searches are given back.
            if (!bPaged)
                mlc.setUnused();
            else if (rr.PagedCookie == null) {
                mlc.setUnused();
            }

        } catch (LdapException e) {
            // The catches go from narrow to broad. Each one prints to standard output, records the
            // error in the status and releases both cursor and connection, even a paged connection
            // that already holds a cookie.
            System.out.println("LdapException: " + e.getMessage());
            e.printStackTrace();
            Helpers.setHtmlStatus(oRestRestletData, rr.oRestStatus, HtmlCodes.SERVER_503_SERVICE_UNAVAILABLE, Messages.getString("RestRestlet.LdapConnErrorRetryLater") + " " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$ 
            Helpers.addExceptionToErrors(oRestRestletData, rr.oRestStatus, e);
            release(mlc, cursor);
        } catch (CursorException e) {
            System.out.println("CursorException: " + e.getMessage());
            e.printStackTrace();
            Helpers.setHtmlStatus(oRestRestletData, rr.oRestStatus, HtmlCodes.SERVER_500_INTERNAL_SERVER_ERROR, Messages.getString("RestRestlet.LdapCursorError") + " " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$ 
            Helpers.addExceptionToErrors(oRestRestletData, rr.oRestStatus, e);
            release(mlc, cursor);
        } catch (Exception e) {
            System.out.println("Exception: " + e.getMessage());
            e.printStackTrace();
            Helpers.setHtmlStatus(oRestRestletData, rr.oRestStatus, HtmlCodes.SERVER_503_SERVICE_UNAVAILABLE, Messages.getString("RestRestlet.LdapConnErrorRetryLater") + " " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$ 
            Helpers.addExceptionToErrors(oRestRestletData, rr.oRestStatus, e);
            release(mlc, cursor);
        }

        return rr;
    }

    /**
     * Checks that the parentheses of a filter part are balanced, so the part stays one filter component
     * @param sFilterPart The filter part without its enclosing parentheses
     * @return True, if the parentheses are balanced and never close the enclosing component
     */
    private static boolean isSingleFilterComponent(String sFilterPart) {
        // For example, "a=(b)" goes to depth 1 and then 0 and passes. "a)(b" drops below zero at
        // the first ')' and fails at once. "a=(b" ends at depth 1 and fails.
        int iDepth = 0;
        for (char c : sFilterPart.toCharArray()) {
            if (c == '(') {
                iDepth++;
            }
            else if (c == ')') {
                iDepth--;
                if (iDepth < 0)
                    return false;
            }
        }
        return iDepth == 0;
    }
}
