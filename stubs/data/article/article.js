// Fits the article's images to the page width.
document.addEventListener('DOMContentLoaded', function () {
  var images = document.querySelectorAll('#content img');
  for (var i = 0; i < images.length; i++) { images[i].style.maxWidth = '100%'; }
});
