var exec = require('cordova/exec');

// JavaScript side of R1OcrPlugin: each call goes to the Android plugin's execute(action, args, cb).
module.exports = {
    echo: function (text, success, error) {
        exec(success, error, 'R1OcrPlugin', 'echo', [text]);
    },
    // mode "0" opens the passport scanner; success gets the holder's data as a JSON string
    startOcr: function (mode, success, error) {
        exec(success, error, 'R1OcrPlugin', 'startOcr', [mode]);
    },
    getResult: function (text, success, error) {
        exec(success, error, 'R1OcrPlugin', 'getResult', [text]);
    }
};
