// Library functions for the Input- and OutputScripts of a service, loaded by the Scripter from scripts/*.js.

// Writes obj to the log of the service (level DEBUG).
function debug(obj) {
    logger.addLog("Script debug: " + obj, 4, obj);
}
