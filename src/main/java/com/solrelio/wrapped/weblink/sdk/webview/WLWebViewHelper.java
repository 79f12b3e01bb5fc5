/*
 * Bridges a native text field and a WebView page. After each page finishes, the client injects a
 * viewport tag and a large script that defines a WebLink object in the page; that script watches
 * taps on text inputs and calls WebLinkHost to show or hide the native keyboard, and turns
 * coordinates passed to WebLink.onEvent into touch and mouse events. Text typed natively flows
 * back through JSHelper, which escapes it and runs WebLink.setKeyboardText or
 * WebLink.keyboardEvent through javascript: URLs. WEBLINK hears when a load starts and, a second
 * after it finishes or fails, that it has finished.
 */
package com.solrelio.wrapped.weblink.sdk.webview;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.solrelio.wrapped.mcs.logger.MCSLogger;
import com.solrelio.wrapped.weblink.sdk.WEBLINK;

public class WLWebViewHelper {

    /**
     * Carries native keyboard input into the page. Its fields are set from outside this class; the
     * runnables and the text watcher in this package read input and handler directly, and both
     * send methods do nothing while webView is null.
     */
    static class JSHelper {
        /**
         * Native EditText used for typing; the set runnable checks it for null, while the show and
         * send runnables use it without a check.
         */
        EditText input;
        /**
         * Page that receives the javascript: calls; read only by sendKeyboardText and
         * sendEnterKey.
         */
        private WebView webView;
        /**
         * The text watcher posts its send work here, so the sends run on the thread of whatever
         * looper this handler belongs to.
         */
        Handler handler;

        // Escapes text so it can be placed inside a single-quoted JavaScript string literal
        private String escapeJs(String source)
        {
            // A null source throws NullPointerException here and an empty one returns an empty
            // string. Example: It's "x" becomes It\'s \"x\", which stays a single literal between
            // the quotes that sendKeyboardText wraps around it.
            char[] ch = source.toCharArray();

            StringBuilder sb = new StringBuilder();
            // Each character is looked at alone; only the eight cases below are rewritten and
            // everything else, non-ASCII text included, is copied as is, so the output is never
            // shorter than the input.
            for (int i = 0 ; i < ch.length ; i++)
            {
                char c = ch[i];
                switch (c)
                {
                    // Without this, a typed apostrophe would close the single-quoted literal early
                    // and the rest of the text would be read as script.
                    case '\'':
                        sb.append("\\'");
                        break;
                    // Not required inside single quotes, but \" in a JavaScript string still reads
                    // as a plain double quote, so the page gets the text unchanged.
                    case '\"':
                        sb.append("\\\"");
                        break;
                    // Doubled so the page receives one backslash; left alone, a typed backslash
                    // followed by n would arrive as a line break.
                    case '\\':
                        sb.append("\\\\");
                        break;
                    // Backspace and form feed become their short escapes rather than raw control
                    // characters in the URL.
                    case '\b':
                        sb.append("\\b");
                        break;
                    case '\f':
                        sb.append("\\f");
                        break;
                    // A raw line break inside a JavaScript string literal is a syntax error, so a
                    // two-line textarea value would make the whole call fail without this escape;
                    // the same holds for the carriage return below.
                    case '\n':
                        sb.append("\\n");
                        break;
                    // A Windows-style line end, carriage return then newline, therefore comes out
                    // as the four characters \ r \ n.
                    case '\r':
                        sb.append("\\r");
                        break;
                    // A raw tab would be legal in the literal; it is escaped all the same, like
                    // the other control characters.
                    case '\t':
                        sb.append("\\t");
                        break;
                    // A backtick or a slash, for instance, passes through untouched.
                    default:
                        sb.append(c);
                        break;
                }
            }
            return sb.toString();
        }

        /**
         * Replaces the page input's whole value with text instead of appending to it. The injected
         * WebLink.setKeyboardText acts only when checkElementForKeyboardInput has recorded an
         * input: it sets the value, blurs and refocuses the input, then dispatches a non-bubbling
         * input event so page listeners notice the change.
         */
        final void sendKeyboardText(String text) {
            // With no WebView set, the text is dropped; nothing keeps it for later.
            if (webView != null) {
                String encodedString = escapeJs(text);
                // Example: text a'b gives javascript:WebLink.setKeyboardText('a\'b'). The function
                // exists only after onPageFinished has injected the script, so calls made before
                // that have nothing to call.
                String url = "javascript:WebLink.setKeyboardText('" + encodedString + "')";
                // A javascript: URL runs the code inside the page already loaded instead of
                // navigating away from it.
                webView.loadUrl(url);
            }
        }

        /**
         * Each call goes to WebLink.keyboardEvent with keyCode 13, which builds a bubbling,
         * cancelable KeyboardEvent with code and key Enter, replaces its keyCode property with 13,
         * calls WebLinkHost.hideKeyboard, blurs the recorded input and dispatches the event on it;
         * any other key code produces no event.
         */
        final void sendEnterKey() {
            // Key presses are dropped when no WebView is set, just as text is in sendKeyboardText.
            if (webView != null) {
                // The three events go out as separate loads in the order keydown, keyup, keypress,
                // and each one repeats the hide and the blur.
                webView.loadUrl("javascript:WebLink.keyboardEvent('keydown',13);");
                webView.loadUrl("javascript:WebLink.keyboardEvent('keyup',13);");
                webView.loadUrl("javascript:WebLink.keyboardEvent('keypress',13);");
            }
        }
    }

    /**
     * Keeps navigation inside the WebView, injects the WebLink script when a page finishes, and
     * reports load start and end to WEBLINK, the end always through the main-thread handler and
     * after a delay.
     */
    public static class WLWebViewClient extends WebViewClient {

        /**
         * A single instance, so one removeCallbacks in onPageStarted cancels every pending post of
         * it, however many scheduleRetry calls queued.
         */
        private final Runnable retryRunnable;
        /**
         * Bound to the main looper, so onPageLoadFinished runs on the main thread whichever thread
         * called scheduleRetry.
         */
        private final Handler handler;

        /**
         * Builds the handler and the runnable once per client; both fields are final, so
         * scheduleRetry and onPageStarted always work on the same pair.
         */
        public WLWebViewClient() {
            handler = new Handler(Looper.getMainLooper());

            retryRunnable = new Runnable() {
                @Override
                public void run() {
                    // The same report follows a finished page and a failed one; nothing passed
                    // here tells the two apart or names the URL.
                    WEBLINK.getInstance().onPageLoadFinished();
                }
            };
        }

        // Runs the page-load callback after a second unless a new page load starts first
        public void scheduleRetry() {
            // The delay is 1*1000 milliseconds. Each call queues a further post without removing
            // earlier ones, so an error and a finish within that second give two
            // onPageLoadFinished calls unless onPageStarted comes first.
            handler.postDelayed(retryRunnable, 1*1000);
        }

        /**
         * The URL is loaded again in this view and true tells the WebView not to load it itself,
         * so the navigation becomes a fresh load here.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
        /**
         * Each finished load gets the viewport tag, then the WebLink script, then the delayed
         * report. Apart from keyboard and event handling, the script cancels default touch and
         * click on select elements and makes date and time inputs read-only, at injection and for
         * each inserted node; forwards app, version, settings and voice calls to WebLinkHost;
         * replaces window.close and window.focus; marks the inputs and textareas present after 1.5
         * s readonly when jQuery is loaded; and keeps a callback store whose ids are callback plus
         * random digits until unused, such as callback then callback7, erasing a function after
         * its first call by default.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            MCSLogger.logFormatted(MCSLogger.ELogType.eDebug, "WLWebViewClient", "onPageFinished");

            // A meta viewport tag with width 800, height 480, device dpi and user scaling turned
            // off, appended as the last child of the first head element; it runs as its own
            // javascript: URL, apart from the main script.
            String viewport = "javascript:" +
                              "var meta = document.createElement('meta');" +
                              "meta.id = 'viewport';" +
                              "meta.name='viewport';" +
                              "meta.content = 'width=800, height=480, target-densitydpi=device-dpi, user-scalable=no';" +
                              "document.getElementsByTagName('head')[0].appendChild(meta);";
            // Issued before the main script, whose closing block finds the first
            // meta[name=viewport] in the document, which is this tag unless the page has an
            // earlier one. That block splits the content at commas and, in each entry containing
            // width, replaces the value after = with window.innerWidth: with innerWidth 1024,
            // width=800 becomes width=1024, a page's width=device-width likewise becomes
            // width=1024, and height=480 is left as it is.
            view.loadUrl(viewport);

            // The keyboard part: a document click listener, added only while checkForKeyboardInput
            // is undefined so another injection into the same document adds no second one, passes
            // the clicked element to it. It walks up to the nearest element carrying
            // show-keyboard-for; if found, it uses the element with that id instead and starts a
            // MutationObserver that, once such an element is added, calls
            // checkElementForKeyboardInput after show-keyboard-delay milliseconds (non-numeric
            // means 0), or hides the keyboard once it is removed. checkElementForKeyboardInput
            // shows the native keyboard for text-like inputs and textareas, making them read-only,
            // and hides it otherwise.
            String js =
                "if (typeof (WebLink) === 'undefined') { WebLink = {}; }" +
                "if(!WebLink.checkForKeyboardInput) {" +
                        "document.addEventListener('click', function(ev) { WebLink.checkForKeyboardInput(ev.target); });" +
                "}" +
                "WebLink.inputTypes = ['email', 'number', 'password', 'search', 'tel', 'text', 'url'];" +
                "WebLink.keyboardInput = WebLink.keyboardInput || null;" +
                "WebLink.lastTouchDiv = WebLink.lastTouchDiv || null;" +

                "if (typeof (WebLink.appManager) === 'undefined') { WebLink.appManager = {}; }" +

                "(function (WebLink) {" +
                    "/*------------ Keyboard support*/" +
                    "if (typeof (WebLink.checkForKeyboardInput) === 'undefined') {" +
                        "var SHOW_KEYBOARD_ATTRIBUTE = 'show-keyboard-for';" +
                        "var DELAY_KEYBOARD_ATTRIBUTE = 'show-keyboard-delay';" +
                        "var observer = null;" +
                        "var lastKeyboardTimeout;" +

                        "function getParentWithAttributeShowKeyboardFor(element) {" +
                            "var attributeValue = element.getAttribute(SHOW_KEYBOARD_ATTRIBUTE);" +
                            "if (attributeValue) {" +
                                "return element;" +
                            "}" +

                            "var parent = element.parentElement;" +
                            "if (parent == null) {" +
                                "return null;" +
                            "}" +

                            "return getParentWithAttributeShowKeyboardFor(parent);" +
                        "}" +

                        "function startObserver(elementId, callback) {" +
                            "if (observer) {" +
                                "observer.disconnect();" +
                            "}" +

                            "observer = new MutationObserver(function (mutations, observer) {" +
                                "var element;" +
                                "for (var mutation of mutations) {" +
                                    "  var i  = 0;" +
                                    "  for (i = 0; i < mutation.addedNodes.length; i++) {" +
                                    "      if (mutation.addedNodes[i].querySelector) {" +
                                            "element = mutation.addedNodes[i].querySelector('*[id='+ elementId +']');" +
                                            "if (element) {" +
                                            "     callback(element);" +
                                            "     observer.disconnect();" +
                                            "     return;" +
                                            "}" +
                                    "        }" +
                                    "}" +
                                    "  for (i = 0; i < mutation.removedNodes.length; i++) {" +
                                        "  if (mutation.removedNodes[i].querySelector) {" +
                                            "      element = mutation.removedNodes[i].querySelector('*[id='+ elementId +']');" +
                                            "      if (element) {" +
                                            "           callback(null);" +
                                            "           observer.disconnect();" +
                                            "           return;" +
                                            "      }" +
                                            "  }" +
                                        "  }" +
                                    "}" +
                                "});" +

                                "observer.observe(document.body, {childList: true, subtree: true});" +
                        "}" +

                        "WebLink.checkForKeyboardInput = function (element) {" +
                            "clearTimeout(lastKeyboardTimeout);" +
                            "var elementWithAttributeShowKeyboardFor = getParentWithAttributeShowKeyboardFor(element);" +
                            "if (elementWithAttributeShowKeyboardFor) {" +
                                "var inputId = elementWithAttributeShowKeyboardFor.getAttribute(SHOW_KEYBOARD_ATTRIBUTE);" +
                                "var delay = Number(elementWithAttributeShowKeyboardFor.getAttribute(DELAY_KEYBOARD_ATTRIBUTE));" +
                                "delay = isNaN(delay) ? 0 : delay;" +

                                "if (inputId) {" +
                                    "element = document.getElementById(inputId);" +
                                "}" +

                                "startObserver(inputId, " +
                                        "function (element) {" +
                                            "if(element != null) {" +
                                                "lastKeyboardTimeout = setTimeout(function() { " +
                                                        "WebLink.checkElementForKeyboardInput(element);" +
                                                 "}, delay)" +
                                            "} else {" +
                                                "WebLinkHost.hideKeyboard();" +
                                            "}" +
                                        "});" +
                            "}" +

                            "WebLink.checkElementForKeyboardInput(element);" +
                        "};" +
                    "}" +
                    "/*------------ Keyboard support*/" +
                "})(WebLink);" +

                "WebLink.checkElementForKeyboardInput = function (element) {" +
                    "if(typeof (WebLink) === 'undefined') { return; }" +
                    "if (element != null) {" +
                    "    console.log(element.nodeName.toLowerCase());" +
                    "}" +
                    "if (element != null && ((element.nodeName.toLowerCase() === 'input' && this.inputTypes.indexOf(element.type) != -1) || element.nodeName.toLowerCase() === 'textarea')) {" +
                    "   WebLink.keyboardInput = element;" +
                    "   element.readOnly = true;" +
                    "   WebLinkHost.showKeyboard(element.type, WebLink.GetBoundingClientRectZoomed(element).bottom, WebLink.keyboardInput.value);" +
                    "   WebLink.keyboardInput.focus();" +
                    "} else {" +
                    "   WebLinkHost.hideKeyboard();" +
                    "   /*WebLink.keyboardInput = null;*/" +
                    "}" +
                "};" +

                "WebLink.setKeyboardText = function (text) {" +
                "    if (WebLink.keyboardInput) {" +
                "       WebLink.keyboardInput.value = text;" +
                "       WebLink.keyboardInput.blur();" +
                "       WebLink.keyboardInput.focus();" +

                " /*" +
                "  *  A fix for Angular;" +
                "  *  also other code may depend on notifications for changed value of an input" +
                "  */" +
                "       var evt = document.createEvent(\"HTMLEvents\");" +
                "       evt.initEvent(\"input\", false, true);" +
                "       WebLink.keyboardInput.dispatchEvent(evt);" +
                "    }" +
                "};" +

                "WebLink.jsTouchAndKeyboard = true;" +

                "WebLink.eventTypes = WebLink.eventTypes || {" +
                "   'touch': ['touchstart', 'touchmove', 'touchend']," +
                "   'mouse': ['mousedown', 'mousemove', 'mouseup', 'mouseover', 'mouseout', 'click']" +
                "};" +

                "WebLink.showKeyboard = false;" +

                "WebLink.hideKeyboard = false;" +

                "WebLink.RecursiveFindPosition = WebLink.RecursiveFindPosition || function(obj) {" +
                    "if(obj) {" +
                        "var total = WebLink.RecursiveFindPosition(obj.offsetParent);" +
                        "var zoom = window.getComputedStyle(obj)[\"zoom\"];" +
                        "if (!zoom) zoom = 1.0;" +
                        "total.zoom *= zoom;" +
                        "total.left += total.zoom * (obj.offsetLeft - obj.scrollLeft + obj.clientLeft);" +
                        "total.top += total.zoom * (obj.offsetTop - obj.scrollTop + obj.clientTop);" +
                        "return total;" +
                    "}" +
                    "return { left: 0, top: 0, zoom: 1.0 };" +
                "};" +

                "WebLink.GetBoundingClientRectZoomed = WebLink.GetBoundingClientRectZoomed || function(obj) {" +
                    "var baseRect = obj.getBoundingClientRect();" +
                    "var result = WebLink.RecursiveFindPosition(obj);" +
                    "result.width = baseRect.width * result.zoom;" +
                    "result.height = baseRect.height * result.zoom;" +
                    "result.right = result.left + result.width;" +
                    "result.bottom = result.top + result.height;" +
                    "return result;" +
                "};" +

                "WebLink.ToPointForElement = WebLink.ToPointForElement || function(direction, e) {" +
                    "if(e) {" +
                    "   var rect = WebLink.GetBoundingClientRectZoomed(e);" +
                    "   if (direction === 'right') {" +
                    "       return { x: rect.left, y: rect.top + (rect.bottom - rect.top) / 2 };" +
                    "   } else if (direction === 'left') {" +
                    "       return { x: rect.right, y: rect.top + (rect.bottom - rect.top) / 2 };" +
                    "   } else if (direction === 'up') {" +
                    "       return { x: rect.left + (rect.right - rect.left) / 2, y: rect.bottom };" +
                    "   } else if (direction === 'down') {" +
                    "       return { x: rect.left + (rect.right - rect.left) / 2, y: rect.top };" +
                    "   }" +
                    "   return { x: rect.left + (rect.right - rect.left) / 2, y: rect.top + (rect.bottom - rect.top) / 2 };" +
                    "}" +
                    "return { x: 0, y: 0 };" +
                "};" +

                "WebLink.GetXBias = WebLink.GetXBias || function(direction) {" +
                    "if (direction === 'down' || direction === 'up') return 5.0;" +
                    "return 1.0;" +
                "};" +

                "WebLink.GetYBias = WebLink.GetYBias || function(direction) {" +
                    "if (direction === 'right' || direction === 'left')  return 5.0;" +
                    "return 1.0;" +
                "};" +

                "WebLink.DistanceBiased = WebLink.DistanceBiased || function(direction, point1, point2) {" +
                    "var xs = 0;" +
                    "var ys = 0;" +
                    "xs = point2.x - point1.x;" +
                    "xs = xs * xs;" +
                    "ys = point2.y - point1.y;" +
                    "ys = ys * ys;" +
                    "return Math.sqrt(xs * WebLink.GetXBias(direction) + ys * WebLink.GetYBias(direction));" +
                "};" +

                "WebLink.IsPointCloser = WebLink.IsPointCloser || function(direction, original, best, next) {" +
                    "var dist_best = WebLink.DistanceBiased(direction, original, best);" +
                    "var dist_next = WebLink.DistanceBiased(direction, original, next);" +
                    "return dist_best >= dist_next;" +
                "};" +

                "WebLink.RectContainsPoint = WebLink.RectContainsPoint || function(rect, point) {" +
                    "return rect.left < point.x && rect.right > point.x && rect.top < point.y && rect.bottom > point.y;" +
                "};" +

                "WebLink.activeTouch = WebLink.activeTouch || null;" +
                "WebLink.activeElement = WebLink.activeElement || null;" +
                "WebLink.activeElementPoint = WebLink.activeElementPoint || null;" +

                "WebLink.keyboardEvent = WebLink.keyboardEvent || function(type,keyCode) {" +
                    "var event = null;" +
                    "switch(keyCode) {" +
                    "   case 13: /* return */" +
                            "var keyboardEventInit = {code:\"Enter\", key:\"Enter\", keyCode:keyCode, bubbles: true, cancelable: true};" +
                            "event = new KeyboardEvent(type, keyboardEventInit);" +
                            "delete event.keyCode;" +
                            "Object.defineProperty(event, \"keyCode\", {\"value\": keyCode});" +
                            "WebLinkHost.hideKeyboard();" +
                            "WebLink.keyboardInput.blur();" +
                            "break;" +
                    "}" +
                    "if (event) {" +
                        "WebLink.keyboardInput.dispatchEvent(event);" +
                    "}" +
                "};" +

                "WebLink.getEventTypeByName = WebLink.getEventTypeByName || function(name){" +
                        "var type = null;" +
                        "for (var key in WebLink.eventTypes) {" +
                            "if (WebLink.eventTypes[key].indexOf(name) != -1) {" +
                                "type = key;" +
                                "break;" +
                            "}" +
                        "}" +
                "return type;" +
                "};" +

                "WebLink.createTouch = WebLink.createTouch || function(identifier, target, pageX, pageY, screenX, screenY) {" +
                    "var touch = {};" +
                    "touch.identifier = identifier;" +
                    "touch.screenX = screenX;" +
                    "touch.screenY = screenY;" +
                    "touch.clientX = screenX;" +
                    "touch.clientY = screenY;" +
                    "touch.pageX = pageX;" +
                    "touch.pageY = pageY;" +
                    "touch.target = target;" +
                    "touch.radiusX = 0;" +
                    "touch.radiusY = 0;" +
                    "touch.force = 1;" +
                    "rotationAngle = 0;" +
                    "return touch;" +
                "};" +

              "WebLink.createTouchList = WebLink.createTouchList || function(touches) {" +
                    "var touchList = [];" +
                    "if (touches !== undefined && Object.prototype.toString.call( touches ) === '[object Array]') {" +
                    "   for (var i = 0; i < touches.length; i++) {" +
                    "       touchList.push(touches[i]);" +
                    "   }" +
                    "}" +
                    "touchList.item = function(index) {return this[index];};" +
                    "touchList.identifiedTouch = function(id) {for (var i = 0; i < this.length; i++) { if (this[i].identifier == id) {return this[i];}}};" +
                    "return touchList;" +
        "};" +

                "WebLink.createTouchEvent = WebLink.createTouchEvent || function(name, pageX, pageY, clientX, clientY, screenX, screenY) {" +
                    "var event = document.createEvent('Event');" +
                    "event.initEvent(name, true, true);" +
                    "event.altKey = false;" +
                    "event.ctrlKey = false;" +
                    "event.shiftKey = false;" +
                    "event.metaKey = false;" +
                    "event.charCode = 0;" +
                    "event.keyCode = 0;" +
                    "event.layerX = clientX;" +
                    "event.layerY = clientY;" +
                    "event.pageX = pageX;" +
                    "event.pageY = pageY;" +
                    "event.screenX = screenX;" +
                    "event.screenY = screenY;" +
                    "event.which = 0;" +
                    "event.rotation = 0;" +
                    "event.scale = 1.0;" +
                    "event.view = window;" +

                    "var touch = WebLink.createTouch(0, event.target, pageX, pageY, screenX, screenY);" +
                    "var touchList = WebLink.createTouchList([touch]);" +

                    "if (name == 'touchend') {" +
                    "   event.touches = WebLink.createTouchList();" +
                    "   event.changedTouches = touchList;" +
                    "   event.targetTouches = WebLink.createTouchList();" +
                    "} else {" +
                    "   event.touches = touchList;" +
                    "   event.changedTouches = touchList;" +
                    "   event.targetTouches = touchList;" +
                    "}" +
                    "return event;" +
                "};" +

                "/* used only for Android 4.4 */" +
                "WebLink.activateScroll = WebLink.activateScroll || function activateScroll(){" +
                "   var lastLeft = 0," +
                "       lastTop = 0;" +

                "   function getScrollableYParent(element) {" +
                "       var parent = element.parentElement;" +

                "       if (!parent || isScrollable('y', element)) {" +
                "           return element;" +
                "       }" +

                "       if (isScrollable('y', element) && (parent.scrollHeight - parent.scrollTop >= parent.clientHeight)) {" +
                "           return parent;" +
                "       }" +

                "       return getScrollableYParent(parent);" +
                "   }" +

                "   function getScrollableXParent(element) {" +
                "       var parent = element.parentElement;" +

                "       if (!parent || isScrollable('x', element)) {" +
                "           return element;" +
                "       }" +

                "       if (isScrollable('x', parent) && (parent.scrollWidth - parent.scrollLeft >= parent.clientWidth)) {" +
                "           return parent;" +
                "       }" +

                "       return getScrollableXParent(parent);" +
                "   }" +

                "   function isScrollable(direction, element) {" +
                "       var overflow = window" +
                "           .getComputedStyle(element)" +
                "           .getPropertyValue('overflow-' + direction);" +
                "           return overflow === 'scroll' || overflow === 'auto';" +
                "   }" +

                "   function scrollElement(e) {" +
                "       var top = e.pageY;" +
                "       var left = e.pageX;" +

                "       if (!lastTop) { lastTop = top; }" +
                "       if (!lastLeft) { lastLeft = left; }" +

                "       var scrollableXElement = getScrollableXParent(e.target);" +
                "       var scrollableYElement = getScrollableYParent(e.target);" +

                "       if (scrollableYElement) {" +
                "           var deltaTop = (lastTop - top);" +
                "           lastTop = top;" +
                "           scrollableYElement.scrollTop += deltaTop;" +
                "       }" +

                "       if (scrollableXElement) {" +
                "           var deltaLeft = (lastLeft - left);" +
                "           lastLeft = left;" +
                "           scrollableXElement.scrollLeft += deltaLeft;" +
                "       }" +
                "   }" +

                "   document.addEventListener('touchstart', function (e) {" +
                "       lastLeft = 0;" +
                "       lastTop = 0;" +

                "       document.addEventListener('touchmove', scrollElement);" +
                "   });" +

                "   document.addEventListener('touchend', function (e) {" +
                "       document.removeEventListener('touchmove', scrollElement);" +
                "   })" +
                "};" +

                "WebLink.createMouseEvent = WebLink.createMouseEvent || function(name, pageX, pageY, clientX, clientY, screenX, screenY) {" +
                    "var event = document.createEvent('MouseEvents');" +
                    "event.initMouseEvent(name, true, name != 'mousemove', window, 0, screenX, screenY, clientX, clientY, false, false, false, false, 0, null);" +
                "return event;" +
                "};" +

                "WebLink.onEvent = WebLink.onEvent || function(name, pageX, pageY, clientX, clientY, screenX, screenY) {" +
                    "var type = WebLink.getEventTypeByName(name);" +
                    "var event = null;" +
                    "if (type == 'touch') {" +
                    "   if (!WebLink.scrollActivated) {" +
                    "       WebLink.activateScroll();" +
                    "       WebLink.scrollActivated = true;" +
                    "   }" +
                    "   event = WebLink.createTouchEvent(name, pageX, pageY, clientX, clientY, screenX, screenY);" +
                    "} else if (type == 'mouse') {" +
                    "   event = WebLink.createMouseEvent(name, pageX, pageY, clientX, clientY, screenX, screenY);" +
                    "}" +

                    "var element = document.elementFromPoint(clientX, clientY);" +

                    "if (element instanceof HTMLIFrameElement) {" +
                    "   var rect = WebLink.GetBoundingClientRectZoomed(element);" +
                    "   element = element.contentWindow.document.elementFromPoint(clientX-rect.left, clientY-rect.top);" +
                    "}" +

                    "if (element != null) {" +
                    "   if (name == 'touchstart') {" +
                    "       WebLink.lastTouchDiv = element;" +
                    "   }" +
                    "   if (name == 'touchmove') {" +
                    "       if (WebLink.lastTouchDiv) {" +
                    "           WebLink.lastTouchDiv.dispatchEvent(event);" +
                    "       } else {" +
                    "           WebLink.lastTouchDiv = element;" +
                    "           WebLink.lastTouchDiv.dispatchEvent(event);" +
                    "           element.addEventListener('touchend', function(e) {" +
                    "               WebLink.lastTouchDiv = null;" +
                    "               e.target.removeEventListener(e.type, arguments.callee);" +
                    "           });" +
                    "       }" +
                    "   } else {" +
                    "       element.dispatchEvent(event);" +
                    "   }" +
                    "   if (name == 'touchstart') {" +
                    "       WebLink.activateElement(element);" +
                    "       WebLink.lastTouchStartEvent = event;" +
                    "   }" +
                    "   if (name == 'click') {" +
                    "       WebLink.checkElementForKeyboardInput(element);" +
                    "   }" +
                    "}" +

                    "if (name == 'touchend') {" +
                    "   WebLink.deactivateElement();" +

                    "   var interval = event.timeStamp - WebLink.lastTouchStartEvent.timeStamp;" +
                    "   if (interval < 400) {" +
                    "       var clickEvent = document.createEvent('Event');" +
                    "       clickEvent.initEvent('click', true, true);" +
                    "       WebLink.lastTouchDiv.dispatchEvent(clickEvent);" +

                    "       var mousedownEvent = document.createEvent('MouseEvents');" +
                    "       mousedownEvent.initMouseEvent(\"mousedown\", true, true, window, 0, pageX, pageY, clientX, clientY, false, false, false, false, 0, null);" +
                    "       WebLink.lastTouchDiv.dispatchEvent(mousedownEvent);" +

                    "       var mouseupEvent = document.createEvent('MouseEvents');" +
                    "       mouseupEvent.initMouseEvent(\"mouseup\", true, true, window, 0, pageX, pageY, clientX, clientY, false, false, false, false, 0, null);" +
                    "       WebLink.lastTouchDiv.dispatchEvent(mouseupEvent);" +
                    "   }" +
                    "}" +

                    "if (WebLink.showKeyboard == true) {" +
                    "   WebLink.showKeyboard = false;" +
                    "   return 'showKeyboard';" +
                    "}" +
                "};" +

                "WebLink.activateElement = WebLink.activateElement || function(element) {" +
                    "element.focus();" +
                    "var maxBubble = 3;" +
                    "var bubble = 0;" +
                    "while (bubble < maxBubble && element.parentElement != null) {" +
                    "   element.className = element.className + ' WebLinkActive';" +
                    "   element = element.parentElement;" +
                    "   bubble += 1;" +
                    "}" +
                "};" +

                "WebLink.deactivateElement = WebLink.deactivateElement || function() {" +
                    "var elements = document.getElementsByClassName('WebLinkActive');" +
                    "for(var i = elements.length - 1; i >= 0; --i) {" +
                    "   var element = elements[i];" +
                    "   element.className = element.className.replace(/ WebLinkActive/g,'');" +
                    "}" +
                "};" +

                "/*------------ Select elements support*/" +
                "WebLink.dateInputTypes = ['date', 'time', 'week', 'datetime', 'datetime-local'];" +

                "WebLink.onSelectTouchStartFunc = function(e) {" +
                "console.log(\"onSelectTouchStartFunc\");" +
                "   e.preventDefault();" +
                "};" +

                "WebLink.onSelectTouchEndFunc = function(e) {" +
                "console.log(\"onSelectTouchEndFunc\");" +
                "   e.preventDefault();" +
                "};" +

                "WebLink.onSelectClickFunc = function(e) {" +
                "console.log(\"onSelectClickFunc\");" +
                "   e.preventDefault();" +
                "};" +

                "WebLink.checkSelectElement = function(element) {" +
                "   if (element != null && element.nodeName.toLowerCase() === 'select') {" +
                "       element.addEventListener('touchstart',WebLink.onSelectTouchStartFunc, false);" +
                "       element.addEventListener('touchend',WebLink.onSelectTouchEndFunc, false);" +
                "       element.addEventListener('click',WebLink.onSelectClickFunc, false);" +
                "console.log(\".............. SELECT element processed!\");" +
                "   }" +

                "   if (element != null && element.nodeName.toLowerCase() === 'input' && this.dateInputTypes.indexOf(element.type) != -1) {" +
                "console.log('Making read-only: ' + element.nodeName.toLowerCase());" +
                "       element.readOnly = true;" +
                "   }" +
                "};" +

                "WebLink.focusHappened = function(event) {" +
                       "/*WebLink.checkElementForKeyboardInput(document.activeElement);*/" +
                "};" +

                "if (window.onFocusListenerAdded === undefined) {" +
                "   window.onFocusListenerAdded = true;" +
                "   if (typeof(window.addEventListener) === 'function') {" +
                "       window.addEventListener('focus', WebLink.focusHappened, true);" +
                "   } else {" +
                "       window.attachEvent('onfocusin', WebLink.focusHappened);" +
                "   }" +
                "}" +

                "var all = document.getElementsByTagName(\"*\");" +
                "for (var i=0, max=all.length; i < max; i++) {" +
                "var element = all[i];" +
                "   WebLink.checkSelectElement(element);" +
                "}" +

                "WebLink.checkChildrenElement = function(elem) {" +
                "   var childNodes = elem.childNodes;" +
                "   for (var index = 0; index < childNodes.length; index++) {" +
                "       WebLink.checkChildrenElement(childNodes[index]);" +
                "   }" +
                "};" +

                "document.addEventListener('DOMNodeInserted', function(event) {" +
                "var element = event.target;" +
                "   WebLink.checkSelectElement(element);" +
                "   WebLink.checkChildrenElement(element);" +
                "});" +

                "WebLink.getLocalApplications = function(callback) {" +
                "   return WebLinkHost.getLocalApplications(callback);" +
                "};" +

                "window.close = function() {" +
                "window.document.location.href = \"wlclose://\";" +
                "};" +

                "WebLink.registerForVoiceCommands = WebLink.registerForVoiceCommands || function(grammarUri, callback) {" +
                "   WebLinkHost.registerForVoiceCommands(grammarUri, callback);" +
                "};" +

                "window.focus = function() {" +
                "WebLinkHost.bringWindowToFocus();" +
                "};" +

                "WebLink.getApplications = function(callback) {" +
                    "return WebLinkHost.getWLApplications(callback);" +
                "};" +

                "setTimeout(function(){" +
                "   if  (window.jQuery) {" +
                "$('input').attr( 'readonly','readonly' );" +
                "$('textarea').attr( 'readonly','readonly' );" +
                "}" +
                "}, 1500);" +

                "WebLink.callbackManager = WebLink.callbackManager || (function(undefined) {" +
                    "var instance = {};" +
                    "instance.save = function (scope, obj, shouldEraseAfterFirstCall) {" +
                        "var identifier = 'callback';" +
                        "while (instance[identifier]) {" +
                            "identifier += Math.floor(Math.random() * 10);" +
                        "}" +
                        "var shouldErase = true;" +
                        "if (typeof(shouldEraseAfterFirstCall) !== 'undefined') {" +
                            "shouldErase = shouldEraseAfterFirstCall;" +
                        "}" +
                        "instance[identifier] = {fn: obj, scope: scope, shouldErase: shouldErase};" +
                        "console.error(\"Save id \" + identifier + \" from storage.\");" +
                        "return identifier;" +
                        "};" +

                    "instance.callFunction = function(identifier, optFn, args) {" +
                        "var entry = instance[identifier];" +
                        "args = args || [];" +
                        "if (entry) {" +
                            "if (typeof (entry.fn) === \"function\") {" +
                                "entry.fn.apply(entry.scope || window, args);" +
                                "if (entry.shouldErase) {" +
                                    "instance.remove(identifier);" +
                                "}" +
                            "} else if (typeof (entry.fn) === \"object\" && typeof(entry.fn.nodeName) !== \"undefined\" && entry.fn.nodeName.toLowerCase() === \"audio\" && optFn === \"play\") {" +
                                "entry.fn.play();" +
                            "} else if (entry.fn && typeof (entry.fn[optFn]) === \"function\") {" +
                                "entry.fn[optFn].apply(entry.scope || window, args);" +
                            "} else {" +
                                "console.error(\"No valid function associated with \" + identifier + \" or \" + identifier + \".\" + optFn);" +
                            "}" +
                        "} else {" +
                            "console.error(\"Nothing with id \" + identifier + \" found in storage.\");" +
                        "}" +
                    "};" +

                    "instance.remove = function(identifier) {" +
                        "console.error(\"Remove id \" + identifier + \" from storage.\");" +
                        "instance[identifier] = undefined;" +
                    "};" +
                    "return instance;" +
                "})();" +

                "WebLink.info = WebLink.info || {};" +
                "WebLink.info.getVersion = WebLink.info.getVersion || function() {" +
                "return Promise.resolve(WebLinkHost.getWebLinkVersion());" +
                "};" +

                "WebLink.info.getSettings = WebLink.info.getSettings || function() {" +
                    "return Promise.resolve(JSON.parse(WebLinkHost.getWLHostAppSettings()));" +
                "};" +

                "WebLink.info.setOnChangeSettingEventName = WebLink.info.setOnChangeSettingEventName || function(name) {" +
                "WebLinkHost.setJavaScriptOnChangeSettingEventName(name);" +
                "};" +

                "WebLink.appManager.reloadApps = function() {" +
                    "WebLinkHost.reloadApps();" +
                "};" +

                "/*prevents horizontal scroll in Android 7+*/" +
                "(function() {" +
                "        var metaTagViewport = document.querySelector('meta[name=viewport]');" +
                "        if (metaTagViewport) {" +
                "            var content = metaTagViewport.getAttribute('content');" +
                "            var arr = content.split(',');" +

                "            arr.forEach(function(property, index) {" +
                "                if (property.indexOf('width') >= 0) {" +
                "                    var width = arr[index].split('=');" +
                "                    width[1] = window.innerWidth;" +
                "                    arr[index] = width.join('=');" +

                "                    content = arr.join(',');" +
                "                    metaTagViewport.setAttribute('content', content);" +
                "                }" +
                "            });" +
                "        }" +
                "})();";

            // WebLink.onEvent turns an event name and coordinates into a synthetic touch or mouse
            // event, dispatched on the element at clientX, clientY, or inside an iframe found
            // there. A touchstart records that element and tags it and at most two ancestors with
            // the WebLinkActive class; touchmove goes to the recorded element; touchend removes
            // the tags and, if it came under 400 ms after the touchstart (1000 then 1250 gives
            // 250), also sends click, mousedown and mouseup there. The first touch event also
            // installs touchmove scrolling of the element found by walking up from the target to
            // one with overflow scroll or auto.
            view.loadUrl("javascript:" + js);

            // Queued after both injections, so WEBLINK hears of the finished page only after the
            // delay, not at onPageFinished itself.
            scheduleRetry();
        }

        /**
         * Logs, drops any pending load-finished report, then tells WEBLINK a new load has begun.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            MCSLogger.logFormatted(MCSLogger.ELogType.eDebug, "WLWebViewClient", "onPageStarted");
            // Without this, a report scheduled for the previous page or an earlier error could
            // fire after this start and announce the new page as finished too early.
            handler.removeCallbacks(retryRunnable);
            WEBLINK.getInstance().onPageLoadStarted();
        }

        /**
         * Uses the older error callback with an int code; the same delayed report as a finished
         * page follows, so WEBLINK gets onPageLoadFinished for failed loads too, and the error
         * code, description and URL are not passed on.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Scheduled like a finish, and cancelled the same way by a following onPageStarted.
            scheduleRetry();
        }
    }

}
