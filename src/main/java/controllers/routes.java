package controllers;

import router.RoutesPrefix;

/**
 * Holds one reverse router per controller. Callers build a controller's URL from its method, as in
 * routes.WSocket, instead of writing the path as a literal. Every router is built with the prefix
 * from RoutesPrefix.byNamePrefix(), so a change to the application's route prefix moves all of
 * these URLs together.
 */
public class routes {
    
    
    public static final controllers.ReverseAssets Assets = new controllers.ReverseAssets(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseWSInvoices WSInvoices = new controllers.ReverseWSInvoices(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseWSAccounts WSAccounts = new controllers.ReverseWSAccounts(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseWSAnalyticalBreakdown WSAnalyticalBreakdown = new controllers.ReverseWSAnalyticalBreakdown(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseWSTrash WSTrash = new controllers.ReverseWSTrash(RoutesPrefix.byNamePrefix());
    /**
     * Builds the URLs for the WebSocket and gateway listing endpoints of WSocket.
     */
    public static final controllers.ReverseWSocket WSocket = new controllers.ReverseWSocket(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseWSCapture WSCapture = new controllers.ReverseWSCapture(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseWSDMS WSDMS = new controllers.ReverseWSDMS(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseWSOBTypes WSOBTypes = new controllers.ReverseWSOBTypes(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseWSScript WSScript = new controllers.ReverseWSScript(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseWSApiKey WSApiKey = new controllers.ReverseWSApiKey(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseWSThirdParts WSThirdParts = new controllers.ReverseWSThirdParts(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseWSLogs WSLogs = new controllers.ReverseWSLogs(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseWSConnectors WSConnectors = new controllers.ReverseWSConnectors(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseWSUsers WSUsers = new controllers.ReverseWSUsers(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseWSDocuments WSDocuments = new controllers.ReverseWSDocuments(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseWSConfiguration WSConfiguration = new controllers.ReverseWSConfiguration(RoutesPrefix.byNamePrefix());
    
    /**
     * The same controllers as in the list above, one entry each, in the same order. These routers
     * give the URLs in a form that browser JavaScript can use, so client code and server code
     * resolve the same paths.
     */
    public static class javascript {
        
        
        public static final controllers.javascript.ReverseAssets Assets = new controllers.javascript.ReverseAssets(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseWSInvoices WSInvoices = new controllers.javascript.ReverseWSInvoices(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseWSAccounts WSAccounts = new controllers.javascript.ReverseWSAccounts(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseWSAnalyticalBreakdown WSAnalyticalBreakdown = new controllers.javascript.ReverseWSAnalyticalBreakdown(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseWSTrash WSTrash = new controllers.javascript.ReverseWSTrash(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseWSocket WSocket = new controllers.javascript.ReverseWSocket(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseWSCapture WSCapture = new controllers.javascript.ReverseWSCapture(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseWSDMS WSDMS = new controllers.javascript.ReverseWSDMS(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseWSOBTypes WSOBTypes = new controllers.javascript.ReverseWSOBTypes(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseWSScript WSScript = new controllers.javascript.ReverseWSScript(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseWSApiKey WSApiKey = new controllers.javascript.ReverseWSApiKey(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseWSThirdParts WSThirdParts = new controllers.javascript.ReverseWSThirdParts(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseWSLogs WSLogs = new controllers.javascript.ReverseWSLogs(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseWSConnectors WSConnectors = new controllers.javascript.ReverseWSConnectors(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseWSUsers WSUsers = new controllers.javascript.ReverseWSUsers(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseWSDocuments WSDocuments = new controllers.javascript.ReverseWSDocuments(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseWSConfiguration WSConfiguration = new controllers.javascript.ReverseWSConfiguration(RoutesPrefix.byNamePrefix());
        
    }
    
    
}
