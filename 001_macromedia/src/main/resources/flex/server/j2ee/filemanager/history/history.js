// Browser history for the pages that wrap a movie: lc_id is the connection id the movie and its
// history frame share; the history frame reads its query variables with getSearch and Vars.
var lc_id = Math.floor(Math.random() * 1000000).toString(16);

function getSearch(w) {
    var s = w.location.search;
    return s.length > 1 ? s.substring(1) : "";
}

function Vars(query) {
    this.names = [];
    this.values = {};
    var pairs = query.length > 0 ? query.split("&") : [];
    for (var i = 0; i < pairs.length; i++) {
        var p = pairs[i].split("=");
        this.names.push(p[0]);
        this.values[p[0]] = p.length > 1 ? p[1] : "";
    }
}

Vars.prototype.toString = function(prefix) {
    var s = [];
    for (var i = 0; i < this.names.length; i++)
        s.push(prefix + this.names[i] + "=" + this.values[this.names[i]]);
    return s.join("&");
};
